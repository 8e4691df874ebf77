/*
 * Keeps a Lucene index inside the grid itself: for a data region it creates or reuses two
 * companion regions and hands both to RegionDirectory. One holds file entries keyed by String name
 * and the other holds byte chunks keyed by ChunkKey. The companions copy the data region's
 * partitioned or replicated layout and its persistence, and when partitioned they are colocated
 * with it. getDirectory(bucketId) narrows both companions to the local primary buckets, and close
 * or destroyColocatedRegion tear both down.
 */
package com.draledor.adf.grid.indexer.lucene.internal.directory.impl;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.PartitionAttributes;
import com.gemstone.gemfire.cache.PartitionAttributesFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionAttributes;
import com.gemstone.gemfire.cache.RegionFactory;
import com.gemstone.gemfire.cache.RegionShortcut;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.BucketNotFoundException;
import com.gemstone.gemfire.internal.cache.BucketRegion;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.grid.indexer.lucene.AdfLuceneHelper;
import com.draledor.adf.grid.indexer.lucene.internal.directory.IDirectoryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.directory.RegionDirectory;
import com.draledor.adf.grid.indexer.lucene.internal.filesystem.ChunkKey;
import com.draledor.adf.grid.indexer.lucene.internal.filesystem.File;
import com.draledor.adf.grid.indexer.lucene.internal.filesystem.FileSystemStats;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.manager.gemfire.DiskstoreManager;
import com.draledor.adf.grid.utils.LogUtil;

import org.apache.lucene.store.Directory;

/**
 * Region-backed Directory
 */
public class RegionDirectoryProvider implements IDirectoryProvider {

	private final Region<String, File> fileRegion;

	private final Region<ChunkKey, byte[]> chunkRegion;

	private final String regionPath;

	public RegionDirectoryProvider(String regionPath) {
		this.regionPath = regionPath;
		Region<?, ?> dataRegion = RegionHelper.getRegion(regionPath);
		// The names come from the data region with the .files and .chunks suffixes, so a second
		// provider for the same region finds and reuses the regions created here.
		this.fileRegion = creatColocatedRegion(dataRegion, AdfLuceneHelper.buildColocatedRegionName(dataRegion, ".files"));
		this.chunkRegion = creatColocatedRegion(dataRegion, AdfLuceneHelper.buildColocatedRegionName(dataRegion, ".chunks"));
	}

	public Directory getDirectory() {
		// A new FileSystemStats is built on every call, tied to the cache's distributed system and
		// the region path.
		FileSystemStats fstats = new FileSystemStats(fileRegion.getCache().getDistributedSystem(), regionPath);
		return new RegionDirectory(fileRegion, chunkRegion, fstats);
	}

	public Directory getDirectory(Integer bucketId) {
		try {
			// The cast through Object lets the generic Region be treated as PartitionedRegion; it
			// only succeeds when the companions were created partitioned, i.e. the data region is
			// partitioned.
			BucketRegion fileBucket = getMatchingBucket((PartitionedRegion) (Object) fileRegion, bucketId);
			BucketRegion chunkBucket = getMatchingBucket((PartitionedRegion) (Object) chunkRegion, bucketId);
			FileSystemStats fstats = new FileSystemStats(fileRegion.getCache().getDistributedSystem(), regionPath);
			RegionDirectory dir = new RegionDirectory(fileBucket, chunkBucket, fstats);
			return dir;

		} catch (BucketNotFoundException e) {
			LogUtil.getCoreLog().error("get directory error:", e);
			// A missing or non-primary bucket yields null rather than an exception, so callers
			// must check the result.
			return null;
		}
	}

	/**
	 * 创建文件和chunk的分区colocate region
	 * 
	 * @param dataRegion
	 *            数据region
	 *
	 * @see RegionDirectory (fileRegion, chunkRegion);
	 */
	@SuppressWarnings("rawtypes")
	private Region creatColocatedRegion(Region<?, ?> dataRegion, String regionName) {
	
		RegionAttributes ra = dataRegion.getAttributes();
		boolean isPartitionedRegion = PartitionRegionHelper.isPartitionedRegion(dataRegion);
		DataPolicy dp = ra.getDataPolicy();
		boolean withPersistence = dp.withPersistence();
		Cache cache = GemFireCacheImpl.getInstance();
		Region<?, ?> parentRegion = RegionHelper.createParentRegion(regionName);
		// An existing region of this name is returned as is, without checking that its attributes
		// still match the data region.
		Region<?, ?> colocatedRegion = cache.getRegion(regionName);
		if (null == colocatedRegion) { // 文件region 还没创建
			RegionFactory<?, ?> rf = cache.createRegionFactory(getRegionShortcut(isPartitionedRegion, withPersistence));
			rf.setStatisticsEnabled(true);
			if (isPartitionedRegion) {
				// Colocation applies only to partitioned regions; replicated companions skip it.
				rf.setPartitionAttributes(buildPartitionAttributes((PartitionedRegion) dataRegion));
			}
	
			if (withPersistence) {
				// Persistent companions use the Lucene disk store from DiskstoreManager and follow
				// the data region's choice of synchronous or asynchronous disk writes.
				rf.setDiskStoreName(DiskstoreManager.getLuceneDiskStore());
				rf.setDiskSynchronous(ra.isDiskSynchronous());
			}
	
			// The region is created as a subregion of the parent from
			// RegionHelper.createParentRegion, named by the second segment of regionName split on
			// '/'.
			colocatedRegion = rf.createSubregion(parentRegion, regionName.split("/")[1]);
		}
	
		return colocatedRegion;
	}

	public boolean destroyColocatedRegion(Region dataRegion) {

		try {
			if(null != chunkRegion) {
				// Chunks are destroyed before files; if the first destroy throws, the files region
				// is left in place and false is returned.
				chunkRegion.destroyRegion();
			}
			if(null != fileRegion) {
				fileRegion.destroyRegion(); 
			}
			 
		} catch (Exception e) {
			LogUtil.getCoreLog().error("destroyColocatedRegion failed", e);
			return false;
		}
		
		return true;
	}

	/**
	 * 获取RegionShortcut。partition或replicate
	 */
	private RegionShortcut getRegionShortcut(boolean isPartitionedRegion, boolean withPersistence) {
		// Maps the two flags onto one of four shortcuts, e.g. partitioned and persistent gives
		// PARTITION_PERSISTENT, neither gives REPLICATE.
		if (isPartitionedRegion) {
			if (withPersistence) {
				return RegionShortcut.PARTITION_PERSISTENT;
			} else {
				return RegionShortcut.PARTITION;
			}
		} else {
			if (withPersistence) {
				return RegionShortcut.REPLICATE_PERSISTENT;
			} else {
				return RegionShortcut.REPLICATE;
			}
		}
	}

	/**
	 * 获取colocated region 的 partitionAttributes
	 * 
	 * @param region
	 */
	private PartitionAttributes buildPartitionAttributes(PartitionedRegion region) {
		PartitionAttributes partitionAttributes = region.getPartitionAttributes();
		// Colocation needs matching bucket counts, so the total buckets and redundant copies are
		// taken from the data region, which is named by its full path.
		PartitionAttributes pa = new PartitionAttributesFactory().setColocatedWith(region.getFullPath()).setTotalNumBuckets(partitionAttributes.getTotalNumBuckets())
				.setRedundantCopies(partitionAttributes.getRedundantCopies()).create();
		return pa;
	}

	private BucketRegion getMatchingBucket(PartitionedRegion region, Integer bucketId) throws BucketNotFoundException {

		// Asks the region to create or assign the bucket for writing first, so a bucket not yet
		// created exists before the local lookup.
		region.getOrCreateNodeForBucketWrite(bucketId, null);

		BucketRegion result = region.getDataStore().getLocalBucketById(bucketId);
		// Only a bucket hosted on this member and primary here is accepted; a remote or secondary
		// copy raises BucketNotFoundException.
		if (result != null && result.getBucketAdvisor().isPrimary()) {
			return result;
		} else {
			throw new BucketNotFoundException("Primary Bucket not found for region" + " " + region + " " + "bucekt id" + " " + bucketId);
		}

	}

	public boolean close(String fullPath) {
		try {
			if(null != chunkRegion) {
				chunkRegion.destroyRegion();
			}
			if(null != fileRegion) {
				fileRegion.destroyRegion(); 
			}
			 
		} catch (Exception e) {
			// Same teardown as destroyColocatedRegion; fullPath serves only as the log message.
			LogUtil.getCoreLog().error(fullPath, e);
			return false;
		}
		
		return true;
	}
}
