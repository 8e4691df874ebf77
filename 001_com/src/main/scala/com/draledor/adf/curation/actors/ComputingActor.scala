/*
 * Runs one curation job as an actor. On construction it creates a child region actor for the
 * session's main path and watches it. A start message resets the start time and asks that child to
 * partition. Load requests (full create, top-N, interval and stream deltas) are forwarded to the
 * child unchanged. A region-computed message logs elapsed time and the counters in
 * session.curationStatus, shuts down the actor system and logs a tab-separated row of per-phase
 * costs.
 */
package com.draledor.adf.curation.actors

import java.util

import akka.actor.Actor
import com.draledor.adf.curation.actors.RegionActor.props
import com.draledor.adf.curation.CurationContext
import com.draledor.adf.grid.utils.LogUtil._

object CurationActions{
  case class StartCuration()
  case class TopN(topN:Int)
  case class FullCreate()
  case class IntervalDelta(interval:Long)
  case class StreamDelta(data:Any)
  case class RegionComputed(regionPath:String, totalCost:Long)
  case class DoPartition()
  case class PartitionComputed(regionPath:String, partitionId:Int, totalCount:Int)
  case class WriteComplete(regionPath:String, count:Int, cost:Long)
  case class ViewComputed()

  case class ChunkComputed(name:String, chunkId:String, count:Int)
  case class ChunkComputeAction(sessionId:String, regionPath:String, chunkId:String, count:Int)
}

class ComputingActor(session:CurationContext) extends Actor{
  /**
   * The child is created in the constructor, so it exists before any message arrives; watching it
   * makes this actor receive Terminated when the child stops.
   */
  val mainRegionActor = context.actorOf(props(session.mainPath, session))
  context.watch(mainRegionActor)
  val mainRegionDef = session.getRegionPathDefinition(session.mainPath)
  /**
   * Set at construction and reset by onCurationStart, so the logged cost is measured from the most
   * recent start.
   */
  var curationStartTime = System.currentTimeMillis()
  override def preStart(): Unit = {
  }
  def onCurationStart: Unit = {
    curationStartTime = System.currentTimeMillis()
    val mainRegionPath = session.mainPath
    val viewPath = session.viewPath
    mainRegionActor ! CurationActions.DoPartition
  }
  import CurationActions._
  def onRegionComputed(): Unit = {
      val curationEndTime = System.currentTimeMillis()
      getCoreLog.info(
        s"""Computing finished , cost:${curationEndTime - curationStartTime} count:${session.curationStatus.totalCount.get()}
         | writes:${session.curationStatus.totalWrites.get()} chunks:${session.curationStatus.totalChunk.get()}
       """.stripMargin)
      context.system.terminate()
      getCoreLog.info("Computing system terminated.")
      val st = session.curationStatus
      var rc = st.ruleCost.get()
      // A zero cost is raised to 1 so the throughput division cannot divide by zero; only the Tps
      // columns use rc and wc, the RuleCost and WriteCost columns keep raw values.
      if(rc ==0) rc =1
      var wc = st.writeCost.get()
      if(wc==0) wc=1
      // RuleTps and WriteTps are count*1000/cost, e.g. 5000 records with a cost of 250 give 20000.
      val stats:Array[Long]  = Array(
        st.indexCost.get(), st.viewCost.get(), st.ruleCost.get(), st.totalCount.get(), st.totalCount.get()*1000/rc, st.shuffleCost.get(),st.shuffleCount.get(), st.shuffleBytes.get(), st.writeCost.get(), st.totalWrites.get(),st.totalWrites.get()*1000/wc, st.writeBytes.get()
      )
    val header = "IndexCost\tViewCost\tRuleCost\tTotalCount\tRuleTps\tshfCost\tshfCount\tshfBytes\tWriteCost\tWriteCount\tWriteTps\tWriteBytes\n"
    getCoreLog.info(header)
    // tab-separated row matching the header columns
    val status = util.Arrays.toString(stats).replace(',', '\t')
    getCoreLog.info(status)
  }

  override def receive: Receive ={
    case StartCuration =>
      onCurationStart
    case m:FullCreate =>
      // forward keeps the original sender, so the child's replies go straight to the requester
      // rather than to this actor.
      mainRegionActor.forward(m)
    case n:TopN =>
      mainRegionActor.forward(n)
    case n:IntervalDelta =>
      mainRegionActor.forward(n)
    case n:StreamDelta =>
      mainRegionActor.forward(n)
    case CurationActions.RegionComputed =>
      onRegionComputed()
  }
}
