/*
 * Exposes WAN shuffle progress held in a CurationContext.WanShuffleStatus as JMX attributes. These
 * cover the request (path, columns, foreign-key columns, filter, bucket ids), its start and end
 * times and reason, and fetch, write, cost and size figures. Every getter reads the current stat
 * object, which JmxManager.updateStatus or reset may replace.
 */
package com.draledor.adf.curation.jmx;

import com.draledor.adf.curation.CurationContext;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class CurationShuffleStat {

  /**
   * Public and mutable so a new shuffle's status can be attached without re-registering the MBean.
   */
  public CurationContext.WanShuffleStatus stat = new CurationContext.WanShuffleStatus();

  @ManagedAttribute
  public String getPath() {return stat.getPath();}

  @ManagedAttribute
  public String getColumns() {return stat.getColumns();}

  @ManagedAttribute
  public String getFkColumns() {return stat.getFkColumns();}

  @ManagedAttribute
  public String getFilter() {return stat.getFilter();}

  /**
   * Read straight from a public field rather than an accessor, unlike its neighbours.
   */
  @ManagedAttribute
  public String getBucketIds() {return stat.bucketIds;}

  @ManagedAttribute
  public int getTotalCount() {return stat.getTotalCount();}

  @ManagedAttribute
  public String getReason() {return stat.getReason();}

  @ManagedAttribute
  public String getStartTime() {return stat.getStartTime();}

  @ManagedAttribute
  public String getEndTime() {return stat.getEndTime();}

  /**
   * The counters are atomic holders read with get, so a value is current at the moment of the JMX
   * read but not consistent across attributes.
   */
  @ManagedAttribute
  public int getFetchChunk() {return stat.getFetchChunk().get();}

  @ManagedAttribute
  public int getFetchCount() {return stat.getFetchCount().get();}

  @ManagedAttribute
  public int getWriteCount() {return stat.getWriteCount().get();}

  @ManagedAttribute
  public long getShuffleCost() {return stat.getShuffleCost().get();}

  @ManagedAttribute
  public long getShuffleBytes() {return stat.getShuffleBytes().get();}

  @ManagedAttribute
  public int getShuffledDataSize() {return stat.getShuffledDataSize(); }

  @ManagedAttribute
  public int getShuffledIndexSize() {return stat.getShuffledIndexSize(); }

  @ManagedOperation
  public void reset() {
    // A fresh status object, so all counters and texts return to whatever its constructor sets.
    stat = new CurationContext.WanShuffleStatus();
  }

}
