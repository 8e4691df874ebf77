/*
 * Cluster-wide management interface whose getters become JMX attributes holding aggregated values.
 * listAttributes returns those values together as one composite value, and createIndex and
 * indexCountInRegion are operations.
 */
package com.draledor.adf.grid.mbean.lucene.distributed;

public interface DistributedLuceneMXBean {
	
	public long getTotalCount();
	
	public long getWrites(); 
	
	public long getWriteTime(); 
	
	public long getReads(); 
	
	public long getReadTime(); 
	
	public long getRemoves(); 
	
	public long getRemoveTime(); 
	
	public  long getUnhandleds(); 
	
	public long getCommits(); 
	
	public long getCommitTime(); 
	
	public  long getCommitNumRam(); 
	
	public long getUpdates(); 
	
	public long getUpdateTime();
	
	public boolean createIndex(String path);
	
	LuceneAttributesData listAttributes();
	
	long indexCountInRegion();
 
	
}
