/*
 * Publishes metrics of a curation run as JMX attributes: start and end times, paths, chunk counts,
 * and costs and counts for views, writes, rules, indexing, shuffles and Kafka writes. Most getters
 * read the status field at call time, so JmxManager.updateStatus swapping in a new CurationStatus
 * changes what JMX clients see at once. The write-queue size comes from CurationCache's static
 * queue, not from status.
 */
package com.draledor.adf.curation.jmx;

import com.draledor.adf.curation.CurationCache;
import com.draledor.adf.curation.CurationContext;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class CurationRunningStat {
  /**
   * Starts with CurationStatus(1), the same construction reset uses, so attribute reads never hit
   * a null status.
   */
  public CurationContext.CurationStatus status = new CurationContext.CurationStatus(1);

  public CurationRunningStat() {

  }

  /**
   * Binds an existing status object so the bean reports on a run owned by other code.
   */
  public CurationRunningStat(final CurationContext.CurationStatus status) {
    this.status = status;
  }

  @ManagedAttribute
  public String getCurationStartTime() {
    return status.curationStartTime;
  }

  @ManagedAttribute
  public String getCurationEndTime() {
    return status.curationEndTime;
  }

  @ManagedAttribute
  public String getMainPath() {
    return status.mainPath;
  }

  @ManagedAttribute
  public String getViewPath() {
    return status.viewPath;
  }

  @ManagedAttribute
  public long getTotalCost() {
    return status.totalCost;
  }

  @ManagedAttribute(defaultValue = "total")
  public long getTotalCount() {
    return status.totalCount.get();
  }

  @ManagedAttribute
  public int getTotalChunks() {
    return status.totalChunk.get();
  }

  @ManagedAttribute
  public int getCompletedChunks() {
    return status.completedChunk.get();
  }

  @ManagedAttribute
  public int getMaxChunks() {
    return status.maxRunningChunk;
  }

  @ManagedAttribute
  public int getQueueChunks() {
    // The size of the runningChunks collection, shown beside getMaxChunks for comparison.
    return status.runningChunks.size();
  }

  @ManagedAttribute
  public long getViewCost() {
    return status.viewCost.get();
  }

  @ManagedAttribute
  public long getWriteCost() {
    return status.writeCost.get();
  }

  @ManagedAttribute
  public long getWriteFailCost() {
    return status.failWriteCost.get();
  }

  @ManagedAttribute
  public long getWriteBytes() {
    return status.writeBytes.get();
  }

  @ManagedAttribute
  public long getRuleCost() {
    return status.ruleCost.get();
  }

  @ManagedAttribute
  public long getWriteCount() {
    return status.totalWrites.get();
  }

  @ManagedAttribute
  public long getWriteFailCount() {
    return status.failDataWrites.get();
  }

  @ManagedAttribute
  public int getWriteQueuedCount() {
    // Read from CurationCache's static queue rather than from status, so reset and updateStatus do
    // not affect this value.
    return CurationCache.getWriteQueueV2().size();
  }

  @ManagedAttribute
  public int getWriteQueuedTaked() {
    return status.takedSize.get();
  }

  @ManagedAttribute
  public long getIndexCost() {
    return status.indexCost.get();
  }

  @ManagedAttribute
  public long getShuffleCost() {
    return status.shuffleCost.get();
  }

  @ManagedAttribute
  public long getShuffleCount() {
    return status.shuffleCount.get();
  }

  @ManagedAttribute
  public long getShuffleBytes() {
    return status.shuffleBytes.get();
  }

  @ManagedOperation
  public void reset() {
    // Replaces the object instead of clearing fields, so a writer still holding the old status
    // updates counters that no longer appear over JMX.
    status = new CurationContext.CurationStatus(1);
  }

  @ManagedAttribute
  public long getKafkaWrites() {
    return status.kafkaWrites.get();
  }

  @ManagedAttribute
  public long getKafkaWriteCost() {
    return status.kafkaWriteCost.get();
  }



}
