/*
 * Management interface for one member's Lucene statistics. Getters become JMX attributes named
 * without the get prefix, while createIndex and indexCountInRegion are exposed as operations.
 */
package com.draledor.adf.grid.mbean.lucene;

public interface LuceneMXBean {
	
	 long getTotalCount();

	 long getWrites();

	 long getWriteTime();

	 long getReads();

	 long getReadTime();

	 long getRemoves();

	 long getRemoveTime();

	 long getUnhandleds();

	 long getCommits();

	 long getCommitTime();

	 long getCommitNumRam();

	 long getUpdates();

	 long getUpdateTime();	
	 
	 boolean createIndex(String regionPath);
	 
	 long indexCountInRegion();
	
}
