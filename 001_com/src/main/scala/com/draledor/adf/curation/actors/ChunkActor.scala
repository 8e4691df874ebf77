/*
 * Handles chunk work for a session. On ChunkComputeAction it looks up the session cache and the
 * named region, records the region's size, and sends one FullCreate for each relation in that
 * path's definition to a child RelationActor. On ViewComputed it sends ChunkComputed, with its own
 * actor name and the recorded size, to the regionActor it was given. Both handlers share the
 * recorded size, so ChunkComputeAction must arrive first or the report carries 0.
 */
package com.draledor.adf.curation.actors

import akka.actor.{Actor, ActorRef, Props}
import com.gemstone.gemfire.pdx.PdxInstance
import com.draledor.adf.curation.actors.CurationActions.{ChunkComputeAction, FullCreate, _}
import com.draledor.adf.curation.actors.rdd.ChunkActor.ChunkCompute
import com.draledor.adf.curation.actors.rdd.RegionPartition
import com.draledor.adf.curation.{CurationCache, CurationContext, CurationRegion, Scan, _}
import com.draledor.adf.grid.utils.LogUtil

object ChunkActor {
  def props(session: CurationContext, regionActor: ActorRef): Props
  = Props(classOf[ChunkActor], session, regionActor)
}

class ChunkActor(session: CurationContext, regionActor: ActorRef) extends Actor{
  /**
   * Set from the region's size when a ChunkComputeAction is handled; a later ChunkComputeAction
   * overwrites it.
   */
  var chunkCount = 0

 private def onChunkCompute(msg: ChunkComputeAction): Unit = {
     val sessionId = msg.sessionId
     var cache = CurationCache.getCacheInstance(sessionId)

     val region = cache.getRegion(msg.regionPath).asInstanceOf[CurationRegion[String, PdxInstance]]
     val scanRegion = cache.getScanRegion()
     chunkCount = region.size()

       LogUtil.getCoreLog.info(s"Chunk build on :${msg.regionPath} chunk.size:${region.size()} sessionId:${sessionId}")

    val current = session.getRegionPathDefinition(msg.regionPath)

      processRelation(current,region,scanRegion)


 }


  private def processRelation(current: RegionDefinition, region: CurationRegion[String, PdxInstance], scanRegion: CurationRegion[String, Scan]) = {
    if (current.pathToRelations.size() == 0) LogUtil.getCoreLog.info("{} no relations.", current.path)

    CurationCache.getGlobalCacheInstance(session.sessionId)
    import scala.collection.JavaConverters._
    // Each relation entry produces one bare FullCreate to the same child, so three relations send
    // three identical messages.
    for ((k,relation) <- current.pathToRelations.asScala) {
      LogUtil.getCoreLog.info(s"Create relation:${relation.path} for ${current.path}")

      reationActor ! FullCreate
    }
  }

  private def onViewComputed(msg: CurationActions.ViewComputed) = {
     LogUtil.getCoreLog.info(s"Chunk computed:${self.path.toStringWithoutAddress}")
       regionActor ! ChunkComputed(self.path.name,"",chunkCount)
  }

  val reationActor = context.actorOf(RelationActor.props(session))

  override def receive = {
    // ChunkCompute is matched but has no visible effect, since it only prints an empty string.
    case _: ChunkCompute =>
      print("")

    case msg: ChunkComputeAction =>
      onChunkCompute(msg)

    case msg:ViewComputed =>
      onViewComputed(msg)
  }

}
