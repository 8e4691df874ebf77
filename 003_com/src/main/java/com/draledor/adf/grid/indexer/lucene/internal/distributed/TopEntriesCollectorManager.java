package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.draledor.adf.grid.indexer.lucene.AdfLuceneHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.util.Collection;

/**
 * Makes one TopEntriesCollector per bucket repository of a member and merges them into the best
 * limit entries in sort order, best first. The merged collector adds up the buckets' totalHits
 * and start, and it and its entries carry the lowest bucket id of the hits, by which the member
 * is found again (BlockIndex routes on it).
 */
public class TopEntriesCollectorManager implements CollectorManager<TopEntriesCollector> {

	private final String id;
	private final int limit;
	private final String orderBys;
	private final boolean includeSpatial;
	private final String path;
	private final int sortOrder;

	/**
	 * @param id
	 *            name of the merged collector
	 * @param limit
	 *            most entries kept
	 * @param orderBys
	 *            order of the query, with includeSpatial, path and sortOrder as for
	 *            AdfLuceneHelper.constructQueueSortCriteria
	 * @param mark
	 *            not used by this manager
	 * @param flag
	 *            not used by this manager
	 */
	public TopEntriesCollectorManager(String id, int limit, String orderBys, int mark, boolean flag,
			boolean includeSpatial, String path, int sortOrder) {
		this.id = id;
		this.limit = limit;
		this.orderBys = orderBys;
		this.includeSpatial = includeSpatial;
		this.path = path;
		this.sortOrder = sortOrder;
	}

	@Override
	public TopEntriesCollector newCollector(String name) {
		return new TopEntriesCollector(name, limit);
	}

	@Override
	public TopEntriesCollector reduce(Collection<TopEntriesCollector> results) throws IOException {
		int minBucketId = -1;
		for (TopEntriesCollector collector : results) {
			for (TopEntry entry : collector.getEntries()) {
				if (minBucketId < 0 || entry.getBucketId() < minBucketId) {
					minBucketId = entry.getBucketId();
				}
			}
		}
		SortValue[] sort = AdfLuceneHelper.constructQueueSortCriteria(path, orderBys, includeSpatial, sortOrder);
		TopEntriesCollector merged = merge(id, results, sort, limit);
		merged.setMinBucketId(minBucketId);
		for (TopEntry entry : merged.getEntries()) {
			entry.setMinBucketId(minBucketId);
		}
		LogUtil.getCoreLog().debug("Reduced {} collectors of {} to {} entries, totalHits:{}", results.size(), id,
				merged.size(), merged.totalHits);
		return merged;
	}

	@Override
	public TopEntriesCollector reduce(Collection<TopEntriesCollector> results, RegionFunctionContext ctx) throws IOException {
		return reduce(results);
	}

	/**
	 * The best limit entries of the collectors in the order of sort, best first; totalHits and
	 * start are the sums of the collectors'. The entries keep their own minBucketId.
	 */
	static TopEntriesCollector merge(String name, Collection<TopEntriesCollector> collectors, SortValue[] sort, int limit) {
		TopEntriesCollector merged = new TopEntriesCollector(name, limit);
		MergePriorityQueue queue = new MergePriorityQueue(sort, limit);
		for (TopEntriesCollector collector : collectors) {
			merged.totalHits += collector.totalHits;
			merged.start += collector.start;
			queue.addAll(collector.getEntries());
		}
		// the top of the queue is the worst entry kept, so the array fills from its end
		TopEntry[] entries = new TopEntry[queue.size()];
		for (int i = entries.length - 1; i >= 0; i--) {
			entries[i] = (TopEntry) queue.pop();
		}
		for (TopEntry entry : entries) {
			merged.collect(entry);
		}
		return merged;
	}
}
