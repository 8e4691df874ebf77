/*
 * Keeps running cluster totals of the Lucene attributes through GemFire's StatsAggregator. The
 * constructor fills a name-to-type map before building the aggregator, and aggregate passes each
 * member's new or old federation state to it. Every getter reads one total back by the same name.
 */
package com.draledor.adf.grid.mbean.lucene.distributed;

import com.gemstone.gemfire.management.internal.FederationComponent;
import com.gemstone.gemfire.management.internal.beans.stats.StatsAggregator;

import java.util.HashMap;
import java.util.Map;

public class LuceneClusterStatsMonitor {
	private Map<String, Class<?>> typeMap;
	private StatsAggregator aggregator;
	
	public LuceneClusterStatsMonitor() {
		typeMap = new HashMap<String, Class<?>>();
		// Must run before the aggregator is built, since the map is handed to the aggregator's
		// constructor.
		intTypeMap();
		aggregator = new StatsAggregator(typeMap);
	}
	private void intTypeMap(){
		// Keys use the JMX attribute names derived from the LuceneMXBean getters; for example,
		// getTotalCount gives TotalCount. Each getter below must use the same key.
		typeMap.put("TotalCount",long.class);
		typeMap.put("Writes",long.class);
		typeMap.put("WriteTime",long.class);
		typeMap.put("Reads",long.class);
		typeMap.put("ReadTime",long.class);
		typeMap.put("Removes",long.class);
		typeMap.put("RemoveTime",long.class);
		typeMap.put("Updates",long.class);
		typeMap.put("UpdateTime",long.class);
		typeMap.put("Unhandleds",long.class);
		typeMap.put("Commits",long.class);
		typeMap.put("CommitNumRam",long.class);
		typeMap.put("CommitTime",long.class);
	}
	
	/**
	 * Either argument may be null. A joining member passes only its new state and a leaving member
	 * passes only its old state, as DistributedLuceneBridge does.
	 */
	public void aggregate(FederationComponent newState , FederationComponent oldState){
		this.aggregator.aggregate(newState, oldState);
	}

	public long getTotalCount() {
		return this.aggregator.getLongValue("TotalCount");
	}
	public long getWrites() {
		return this.aggregator.getLongValue("Writes");
	}
	public long getWriteTime() {
		return this.aggregator.getLongValue("WriteTime");
	}
	public long getReads() {
		return this.aggregator.getLongValue("Reads");
	}
	public long getReadTime() {
		return this.aggregator.getLongValue("ReadTime");
	}
	public long getRemoves() {
		return this.aggregator.getLongValue("Removes");
	}
	public long getRemoveTime() {
		return this.aggregator.getLongValue("RemoveTime");
	}
	public  long getUnhandleds() {
		return this.aggregator.getLongValue("Unhandleds");
	}
	public long getCommits() {
		return this.aggregator.getLongValue("Commits");
	}
	public  long getCommitNumRam() {
		return this.aggregator.getLongValue("CommitNumRam");
	}
	public long getCommitTime() {
		return this.aggregator.getLongValue("CommitTime");
	}
	public long getUpdates() {
		return this.aggregator.getLongValue("Updates");
	}
	public long getUpdateTime() {
		return this.aggregator.getLongValue("UpdateTime");
	}
}
