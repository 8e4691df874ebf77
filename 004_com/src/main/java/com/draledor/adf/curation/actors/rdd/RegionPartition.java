/*
 * Describes one partition of a region: its id plus either one flat bucket id set or a list of
 * per-server sets; the no-argument form gives id -1 and no buckets.
 */
package com.draledor.adf.curation.actors.rdd;

import java.util.HashSet;
import java.util.List;

public class RegionPartition {
	public final int partitionId;
	public final HashSet<Integer> bucketIds;
	public List<HashSet<Integer>> bucketIdsPerServer;

	public RegionPartition() {
		this.partitionId = -1;
		this.bucketIds = null;
	}

	public RegionPartition(final int partitionId, final HashSet<Integer> bucketIds) {
		this.partitionId = partitionId;
		this.bucketIds = bucketIds;
	}

	/**
	 * This form leaves bucketIds null, and bucketIds is the field the actors in this package read.
	 */
	public RegionPartition(final int partitionId, final List<HashSet<Integer>> bids) {
		this.bucketIds = null;
		this.partitionId = partitionId;
		this.bucketIdsPerServer = bids;
	}

	@Override
	public String toString() {
		return "RegionPartition{" + "partitionId=" + this.partitionId + ", bucketIds=" + this.bucketIds
				+ ", bucketIdsPerServer=" + this.bucketIdsPerServer + '}';
	}

}
