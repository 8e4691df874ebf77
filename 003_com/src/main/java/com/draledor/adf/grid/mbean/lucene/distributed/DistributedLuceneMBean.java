/*
 * Cluster-level JMX bean that forwards every DistributedLuceneMXBean attribute, the listAttributes
 * snapshot and createIndex to a DistributedLuceneBridge supplied by the caller. It holds no state
 * of its own beyond that bridge.
 */
package com.draledor.adf.grid.mbean.lucene.distributed;

public class DistributedLuceneMBean implements DistributedLuceneMXBean {

	private DistributedLuceneBridge bridge;

	
	public DistributedLuceneBridge getBridge() {
		return bridge;
	}

	@Override
	 public LuceneAttributesData listAttributes() {
		// Values come from the bridge's aggregated monitor, not from a fresh query of the members.
		return bridge.listAttributes();
	}

	/**
	 * The bridge must be non-null, because every method dereferences it without a check.
	 */
	public DistributedLuceneMBean(DistributedLuceneBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public long getTotalCount() {
		return bridge.getTotalCount();
	}

	@Override
	public long indexCountInRegion() {
		return bridge.indexCountInRegion();
	}

	@Override
	public long getWrites() {
		return bridge.getWrites();
	}

	@Override
	public long getWriteTime() {
		return bridge.getWriteTime();
	}

	@Override
	public long getReads() {
		return bridge.getReads();
	}

	@Override
	public long getReadTime() {
		return bridge.getReadTime();
	}

	@Override
	public long getRemoves() {
		return bridge.getRemoves();
	}

	@Override
	public long getRemoveTime() {
		return bridge.getRemoveTime();
	}

	@Override
	public long getUnhandleds() {
		return bridge.getUnhandleds();
	}

	@Override
	public boolean createIndex(String regionPath) {
		// Reaches each member proxy through the bridge and reports true only if all of them
		// succeed.
		return bridge.createIndex(regionPath);
	}

	@Override
	public long getCommits() {
		return bridge.getCommits();
	}

	@Override
	public long getCommitTime() {
		return bridge.getCommitTime();
	}

	@Override
	public long getCommitNumRam() {
		return bridge.getCommitNumRam();
	}

	@Override
	public long getUpdates() {
		return bridge.getUpdates();
	}

	@Override
	public long getUpdateTime() {
		return bridge.getUpdateTime();
	}


}
