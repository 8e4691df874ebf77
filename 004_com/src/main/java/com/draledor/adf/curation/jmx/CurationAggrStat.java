/*
 * Exposes aggregation progress held in a CurationContext.AggrStatus as JMX attributes through
 * Spring's annotations, plus a reset operation. Each getter reads the aggrStatus field at call
 * time. When JmxManager.updateStatus or reset replaces that object, later reads show the new one
 * with no re-registration. The values cover the path, columns and group-by, received chunk and row
 * counts, queue sizes, costs and per-member stream state.
 */
package com.draledor.adf.curation.jmx;

import com.draledor.adf.connector.adf.client.AggrStreamResultCollector;
import com.draledor.adf.curation.CurationContext;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class CurationAggrStat {

  /**
   * Public and non-final so the live status object can be swapped in; getters never cache it.
   */
  public CurationContext.AggrStatus aggrStatus = new CurationContext.AggrStatus();

  @ManagedAttribute
  public String getPath() {
    return aggrStatus.getPath();
  }

  @ManagedAttribute
  public String getColumns() {
    return aggrStatus.getColumns();
  }

  @ManagedAttribute
  public String getGroupBy() {
    return aggrStatus.getGroupBy();
  }

  @ManagedAttribute
  public long getReceivedChunk() {
    return aggrStatus.getReceivedChunk().get();
  }

  @ManagedAttribute
  public long getReceivedCount() {
    return aggrStatus.getReceivedCount().get();
  }

  @ManagedAttribute
  public int getChunkQueueSize() {
    // Reports 0 while the chunk queue is null instead of failing the attribute read.
    return aggrStatus.getChunkQueue() != null ? aggrStatus.getChunkQueue().size() : 0;
  }

  @ManagedAttribute
  public int getPriorityQueueSize() {
    // Same null rule as the chunk queue size: a null queue reads as 0.
    return aggrStatus.getPriorityQueue() != null ? aggrStatus.getPriorityQueue().size() : 0;
  }

  @ManagedAttribute
  public long getDecodeCost() {
    return aggrStatus.getDecodeCost().get();
  }

  @ManagedAttribute
  public long getAggrResultCount() {
    return aggrStatus.getAggrResultCount().get();
  }

  @ManagedAttribute
  public int getAggrCount() {
    return aggrStatus.aggrCount;
  }

  @ManagedAttribute
  public long getAggrGroupCost() {
    return aggrStatus.getAggrGroupCost().get();
  }

  @ManagedAttribute
  public long getAggrNextCost() {
    return aggrStatus.nextCost.get();
  }

  /**
   * Builds a pipe-separated text table whose header carries the member count and column names,
   * then one line per member with the same fields in header order; with two members the header
   * starts "Member:2|" and two rows follow.
   */
  @ManagedAttribute
  public String getMemberState() {
    final StringBuilder builder = new StringBuilder();
    builder.append("Member:" + aggrStatus.memberStates.size() + "|readCount|receiveCount|receiveAll|totalCount|receiveChunk\n");
    aggrStatus.memberStates.entrySet().stream().forEach(e -> {
      String str = e.getKey();
      final AggrStreamResultCollector.MemberState state = e.getValue();
      str += "|" + state.readCount + "|" + state.receiveCount + "|" + state.receiveAll + "|" + state.totalCount + "|" + state.receiveChunk + "\n";
      builder.append(str);
    });
    return builder.toString();
  }

  @ManagedOperation
  public void reset() {
    // Swaps in a new object rather than zeroing counters, so code still holding the old status
    // keeps updating an object JMX no longer shows.
    aggrStatus = new CurationContext.AggrStatus();
  }
}
