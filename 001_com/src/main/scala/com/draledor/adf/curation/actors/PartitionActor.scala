/*
 * Splits one region partition's rows into chunks. Each chunk is written into a cache region keyed
 * by session and chunk id, and a single child ChunkActor is then told about it with a
 * ChunkComputeAction. Once the rows run out, the parent gets PartitionComputed with the chunk
 * count. The child's regionActor is this actor's parent, so its ChunkComputed replies go to the
 * same place as PartitionComputed.
 */
package com.draledor.adf.curation.actors

import akka.actor.{Actor, Props}
import com.gemstone.gemfire.cache.Region
import com.gemstone.gemfire.pdx.PdxInstance
import com.draledor.adf.connector.adf.function.PdxKValue
import com.draledor.adf.curation.actors.CurationActions.{PartitionComputed, _}
import com.draledor.adf.curation.actors.rdd.RegionPartition
import com.draledor.adf.curation.{CurationCache, CurationContext}
import com.draledor.adf.grid.utils.LogUtil

import scala.collection.mutable

/**
  * an actor for process data into chunk
  */
object PartitionActor {
  def props(regionPath: String, partition: RegionPartition, session: CurationContext): Props
  = Props(classOf[PartitionActor], regionPath, partition, session)
}
class PartitionActor(regionPath: String, partition: RegionPartition, session: CurationContext) extends Actor {

  /**
   * Grows only on full chunks and carries over between splitToChunks calls, which keeps chunk ids
   * distinct within this actor.
   */
  private var chunkIndex: Int = 0

  private var totalCount = 0 //current total count
  private var totalCost = 0 //current total cost
  private var startTime: Long = 0
  private var endTime: Int = 0
  private var readyChunkIds: Set[String] = Set.empty

  val chunkActor = context.actorOf(ChunkActor.props(session, context.parent))

  /**
    * Splits the rows into chunks of chunkSize, sends each chunk to the chunk actor
    * and reports the number of chunks to the parent.
    */
  private def splitToChunks(bucketIterator: Iterator[PdxKValue[String, PdxInstance]], chunkSize: Int): Unit = {
    val chunk = mutable.Map.empty[String, PdxInstance]
    var chunkCount = 0
    var rowCount = 0
    val start = System.currentTimeMillis()
    bucketIterator.foreach { kv => {
      rowCount += 1
      totalCount += 1
      chunk.update(kv.key, kv.value)
      // The buffer is cleared after each send, so this fires when it reaches chunkSize. With
      // chunkSize 3 and 7 distinct keys, chunk-0 and chunk-1 go out here and the last row becomes
      // chunk-last-2. Repeated keys overwrite an entry without growing the map, and a chunkSize of
      // 0 throws ArithmeticException on the first row.
      if (chunk.size % chunkSize == 0) {
        val chunkId = "chunk-" + chunkIndex
        chunkIndex += 1
        // toMap takes an immutable copy, which has to happen before clear empties the buffer.
        sendToChunk(chunkId, chunk.toMap)
        chunk.clear()
        chunkCount += 1
      }
    }
    }
    if (chunk.size > 0) {
      sendToChunk(s"chunk-last-${chunkIndex}", chunk.toMap)
      chunk.clear()
      chunkCount += 1
    }
    if (chunkCount <= 0) chunkCount = 0
    val cost = System.currentTimeMillis() - start
    LogUtil.getCoreLog.info(s"${regionPath} rowCount:$rowCount split to $chunkCount chunks for parititon:${partition.partitionId} cost:$cost")
    context.parent ! PartitionComputed(regionPath,partition.partitionId,chunkCount)
  }

  private def sendToChunk(chunkId: String, chunk: Map[String, PdxInstance]): Unit = {
    // The chunk is registered with the status before its rows are written and before the child is
    // told about it.
    session.curationStatus.newChunkCreated(chunkId)
    val cache = CurationCache.getCacheInstance(session.sessionId, chunkId)
    val region = cache.getRegion(regionPath).asInstanceOf[Region[String, PdxInstance]]
    import scala.collection.JavaConverters._
    region.putAll(chunk.asJava)

    chunkActor ! ChunkComputeAction(session.sessionId,session.mainPath,chunkId, chunk.size)
    }

  private def onTopN(cmd: CurationActions.TopN): Unit = {
    startTime = System.currentTimeMillis()
    session.getRegionPathDefinition(regionPath)
  }

  override def receive: Nothing = ???
}
