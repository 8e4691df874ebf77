/*
 * Coordinates the curation of one region. On DoPartition it splits the region into partitions and
 * starts one child actor for each. FullCreate, TopN and IntervalDelta are then sent to every
 * child, so DoPartition must come first, or the region reports itself computed with a count of 0.
 * Chunk results update the shared status in the session and close the cache's write queue once
 * everything is computed. Write completions are passed up to the parent.
 */
package com.draledor.adf.curation.actors

import akka.actor.{Actor, Props}
import com.draledor.adf.curation.actors.CurationActions._
import com.draledor.adf.curation.{CurationCache, CurationContext, CurationUtils}
import com.draledor.adf.grid.utils.LogUtil
import collection.JavaConverters._
import scala.collection.mutable

class RegionActor(regionPath: String, session: CurationContext) extends Actor {

  val viewActor = context.actorOf(ViewActor.props(session))
  val writerActor = context.actorOf(RegionWriterActor.props(session))

  /**
   * Keys are child names of the form "partition-<id>", which are also the names of the child
   * actors.
   */
  val paritionIdToActor = mutable.Map.empty[String, akka.actor.ActorRef]
  /**
   * Holds the numeric ids from PartitionComputed messages; a repeated id is stored only once.
   */
  val readyPartitionIds = mutable.Set.empty[Int]

  private def onRegionToPartition(cmd: DoPartition): Unit = {
    val regionMetaData = session.getRegionRuntimeInfo(regionPath).metaData
    // A taskIndex of -1 means this process handles every partition; any other value means it
    // handles only its own share.
    if (session.taskIndex == -1) {
      val partitions = CurationUtils.doPartition(regionMetaData, session.serverCounts, session.partitionPerServer).asScala
      session.curationStatus.totalPartition = partitions.size
      LogUtil.getCoreLog.info(s"Region:$regionPath split to ${session.curationStatus.totalPartition} partitions")
      for (partition <- partitions) {
        val paritionId = s"partition-${partition.partitionId}"
        LogUtil.getCoreLog.info("Create partition:{} with bucketIds:{}", paritionId, partition.bucketIds)
        // Akka rejects a duplicate child name, so a second DoPartition would fail here.
        val partitionActor = context.actorOf(PartitionActor.props(regionPath, partition, session), paritionId)
        paritionIdToActor(paritionId) = partitionActor
      }
    } else {
      //only handle the partition at this task's index
      val partitions = CurationUtils.doPartition(regionMetaData, session.totalTasks, 1)
      session.curationStatus.totalPartition = 1
      // This is a Java list lookup, so an index at or beyond the list size throws.
      val partition = partitions.get(session.taskIndex)
      LogUtil.getCoreLog.info(s"Region:$regionPath split to ${session.curationStatus.totalPartition} partitions, using:$partition")
      val paritionId = s"partition-${partition.partitionId}"
      LogUtil.getCoreLog.info(s"Create partition:$paritionId with bucketIds:${partition.bucketIds}")
      val partitionActor = context.actorOf(PartitionActor.props(regionPath, partition, session), paritionId)
      paritionIdToActor(paritionId) = partitionActor
    }

  }

  private def sendCommandToPartitionActor(cmd: Any): Unit = {
    if (paritionIdToActor.size == 0) {
      //no partitions: report the region as computed right away
      context.parent ! RegionComputed(regionPath, 0)
    } else {
      // The map gives no fixed order, so the children receive the command in no set order.
      for ((partitionId, partitionActor) <- paritionIdToActor) {
        LogUtil.getCoreLog.info(s"Send command:$cmd to partition:$partitionId")
        partitionActor ! cmd
      }
    }
  }

  private def onPartitionComputed(msg: PartitionComputed): Unit = {
    session.curationStatus.allChunkedPartition.incrementAndGet()
    readyPartitionIds.add(msg.partitionId)
    LogUtil.getCoreLog.info(s"Partition ${msg.regionPath}-${msg.partitionId} create {} chunks")
  }

  def onChunkComputed(msg: ChunkComputed): Unit = {
    session.curationStatus.chunkComputed(msg.chunkId, msg.count)
    // This is checked after each chunk, so the write queue ends with the chunk that completes the
    // status.
    if (session.curationStatus.computed()) {
      CurationCache.endWriteQueue()
    }
  }

  def onWriteCompleted(msg: WriteComplete): Unit = {
    context.parent ! msg
  }

  override def receive: Receive = {
    case msg: DoPartition => onRegionToPartition(msg)
    case msg: FullCreate => sendCommandToPartitionActor(msg)
    case msg: TopN => sendCommandToPartitionActor(msg)
    case msg: IntervalDelta => sendCommandToPartitionActor(msg)
    case msg: ChunkComputed =>
      onChunkComputed(msg)
    case msg: PartitionComputed => onPartitionComputed(msg)
    case msg: WriteComplete => onWriteCompleted(msg)
    // Any other message is printed to standard output instead of being reported as unhandled.
    case msg => println(msg)

  }

}

object RegionActor {
  def props(regionPath: String, session: CurationContext): Props = Props(classOf[RegionActor], regionPath, session)
}
