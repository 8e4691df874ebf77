/*
 * Exposes one region's Lucene indexer counters by wrapping a LuceneStatistics instance that is
 * registered with the GemFire distributed system under the region path. Each getter reads the
 * current counter value from that instance.
 */
package com.draledor.adf.grid.mbean.lucene;

import com.gemstone.gemfire.cache.CacheFactory;
import com.draledor.adf.grid.support.management.service.LuceneManagerService;

public class LuceneBridge {

	private LuceneStatistics stats;
	private String regionPath;
	LuceneManagerService service;
	public LuceneStatistics getStats() {
		return stats;
	}

	/**
	 * Needs an open GemFire cache, since CacheFactory.getAnyInstance supplies the distributed
	 * system used as the statistics factory. The region path becomes the name of the statistics
	 * instance.
	 */
	public LuceneBridge(String regionPath) {
		this.regionPath = regionPath;
		service = new LuceneManagerService();
		stats = new LuceneStatistics(CacheFactory.getAnyInstance()
				.getDistributedSystem(), regionPath);
	}

	/**
	 * Returns the boxed Long from LuceneStatistics, so callers expecting a primitive long unbox
	 * it.
	 */
	public Long getTotalCount() {
		return stats.getTotalCount();
	}

	public String getRegionPath() {
		return this.regionPath;
	}

	public long getWrites() {
		return stats.getWrites();
	}

	public long getWriteTime() {
		return stats.getWriteTime();
	}

	public long getReads() {
		return stats.getReads();
	}

	public long getReadTime() {
		return stats.getReadTime();
	}

	public long getRemoves() {
		return stats.getRemoves();
	}

	public long getRemoveTime() {
		return stats.getRemoveTime();
	}

	public long getUnhandleds() {
		return stats.getUnhandleds();
	}

	public long getCommits() {

		return stats.getCommits();
	}

	public long getCommitTime() {
		return stats.getCommitTime();
	}

	public long getCommitNumRam() {
		return stats.getCommitNumRam();
	}

	public long getUpdates() {
		return stats.getUpdates();
	}

	public long getUpdateTime() {
		return stats.getUpdateTime();
	}

	public long indexCountInRegion() {
		return 0;
	}


}
