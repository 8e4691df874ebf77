/*
 * Immutable snapshot of the fourteen Lucene statistic values, returned by listAttributes. Under
 * MXBean mapping it travels as composite data whose item names come from its getters. It is
 * rebuilt through the annotated constructor.
 */
package com.draledor.adf.grid.mbean.lucene.distributed;

import java.beans.ConstructorProperties;

/**
 * 
 * Composite data type which holds the LuceneIndex mbean attributes.
 * 
 */
public class LuceneAttributesData {

  /**
   * Fields are set only in the constructor and have no setters, so an instance never changes after
   * it is built.
   */
  private long totalCount;

  private long writes;

  private long writeTime;

  private long reads;

  private long readTime;

  private long removes;

  private long removeTime;

  private long updates;

  private long updateTime;

  private long unhandleds;

  private long commits;  

  private long commitNumRam;

  private long commitTime;
  
  private long indexCountInRegion;

  /**
   * Each name must match a getter's property name and sit in the same position as its constructor
   * parameter; for example, the fourth name, reads, pairs with the fourth parameter. Adding a
   * field needs a parameter, a name here and a getter, or the MXBean framework cannot rebuild the
   * object.
   */
  @ConstructorProperties( { "totalCount", "writes", "writeTime", "reads", "readTime", 
  	"removes","removeTime", "updates", "updateTime", "unhandleds", "commits", 
  	"commitNumRam", "commitTime","indexCountInRegion"})
  public LuceneAttributesData(long totalCount, long writes, long writeTime, long reads,
			long readTime, long removes, long removeTime, long updates, long updateTime, long unhandleds,
			long commits, long commitNumRam, long commitTime, long indexCountInRegion) {
	this.totalCount = totalCount;
	this.writes = writes;
	this.writeTime = writeTime;
	this.reads = reads;
	this.readTime = readTime;
	this.removes = removes;
	this.removeTime = removeTime;
	this.updates = updates;
	this.updateTime = updateTime;
	this.unhandleds = unhandleds;
	this.commits = commits;
	this.commitNumRam = commitNumRam;
	this.commitTime = commitTime;
	this.indexCountInRegion = indexCountInRegion;
  }

  /**
   * @return the totalCount
   */
  public long getTotalCount() {
    return totalCount;
  }

  /**
   * @return the writes
   */
  public long getWrites() {
    return writes;
  }

  /**
   * @return the writeTime
   */
  public long getWriteTime() {
    return writeTime;
  }

  /**
   * @return the reads
   */
  public long getReads() {
    return reads;
  }

  /**
   * @return the readTime
   */
  public long getReadTime() {
    return readTime;
  }

  /**
   * @return the removes
   */
  public long getRemoves() {
    return removes;
  }

  /**
   * @return the removeTime
   */
  public long getRemoveTime() {
    return removeTime;
  }

  /**
   * @return the updates
   */
  public long getUpdates() {
    return updates;
  }

  /**
   * @return the updateTime
   */
  public long getUpdateTime() {
    return updateTime;
  }

  /**
   * @return the unhandleds
   */
  public long getUnhandleds() {
    return unhandleds;
  }

  /**
   * @return the commits
   */
  public long getCommits() {
    return commits;
  }

  /**
   * @return the commitNumRam
   */
  public long getCommitNumRam() {
    return commitNumRam;
  }

  /**
   * @return the commitTime
   */
  public long getCommitTime() {
    return commitTime;
  }

  /**
   * @return the indexCountInRegion
   */
  public long getIndexCountInRegion() {
    // Read by the MXBean mapping as the item indexCountInRegion, matching the last constructor
    // property name.
    return indexCountInRegion;
  }

  

  
}
