/*
 * Maintains a Lucene index for each region path, with one repository manager per escaped path held
 * in a static map: partitioned regions get a partitioned manager, other regions a replicated one.
 * Add, update, delete and temporal changes are not written at once. They are queued in a
 * per-thread cache keyed by path and key. commit() then turns them into per-repository document
 * batches, deletes before adds, commits each touched repository under one global lock, and finally
 * discards the thread's queue. open must run for a path before its changes can reach a repository,
 * and commit must run on the same thread that queued them. When the directory factory reports
 * memory-mapped storage, the class also removes bucket index files and rebuilds bucket indexes
 * whose counts drift.
 */
package com.draledor.adf.grid.indexer.lucene;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.BucketRegion;
import com.gemstone.gemfire.internal.cache.DistributedRegion;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.data.temporal.TemporalIndexCollection;
import com.draledor.adf.grid.data.temporal.TemporalRKey;
import com.draledor.adf.grid.indexer.AdfIndexerType;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.indexer.lucene.internal.directory.AdfDirectoryFactory;
import com.draledor.adf.grid.indexer.lucene.internal.directory.IDirectoryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IRepositoryManager;
import com.draledor.adf.grid.indexer.lucene.internal.repository.impl.PartitionedRepositoryManager;
import com.draledor.adf.grid.indexer.lucene.internal.repository.impl.ReplicatedRepositoryManager;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.perf.PerfStatManager;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;

public class LuceneIndexerProvider implements IIndexerProvider {

	/**
	 * Static, so commits from every thread and every provider instance run one at a time.
	 */
	private static final Object COMMIT_LOCK = new Object();

	/**
	 * Keyed by the escaped path. It is static, so all provider instances share the same managers.
	 */
	private static final Map<String, IRepositoryManager> REPOS = new ConcurrentHashMap<String, IRepositoryManager>();

	/**
	 * Not static: each provider instance keeps its own per-thread queue, so changes must be
	 * committed through the same instance that queued them.
	 */
	private final ThreadLocal<TmpCache> TL_CACHE = new ThreadLocal<TmpCache>();

	/*
	 * lucene index region must be distributed or partitioned
	 */
	@Override
	public synchronized void open(String regionPath) {
		// A blank path is ignored. The check against REPOS uses the escaped path, which is the
		// key the map is stored under.
		if (StringUtils.isNotBlank(regionPath)) {
			if (!REPOS.containsKey(GridPathNameUtil.escapePath(regionPath))) {
				regionPath = GridPathNameUtil.escapePath(regionPath);
				// Only the escaped path is used from here on, both for the region lookup and as
				// the map key.
				Region<?, ?> dataRegion = RegionHelper.getRegion(regionPath, false);
				IRepositoryManager repo = null;
				// Any region that is not partitioned is cast to DistributedRegion, as the method
				// comment requires.
				if (PartitionRegionHelper.isPartitionedRegion(dataRegion)) {
					repo = new PartitionedRepositoryManager((PartitionedRegion) dataRegion);
				} else {
					repo = new ReplicatedRepositoryManager((DistributedRegion) dataRegion);
				}
				if (repo != null) {
					REPOS.put(regionPath, repo);
				}
				// the path's statistics MBean; ADFCacheListenerImpl may look for the path's Lucene
				// definition before the region factory sets it, and then registers none
				if (ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.LUCENE_STATISTIC)) {
					MBeanUtil.registerLuceneIndexerMbean(regionPath);
				}
			}
		}
	}

	@Override
	public void afterAllBucketsCreate(String regionPath) {
		// clear mmap directory
		if (AdfDirectoryFactory.getInstance().isMMAP()) {
			clearMmapDirectory(regionPath);
		}
	}

	private void clearMmapDirectory(String regionPath) {
		Region<?, ?> region = RegionHelper.getRegion(regionPath);
		if (PartitionRegionHelper.isPartitionedRegion(region)) {
			PartitionedRegion pr = (PartitionedRegion) region;
			Set<Integer> primaryBucketIds = pr.getDataStore().getAllLocalPrimaryBucketIds();
			LogUtil.getCoreLog().info("primaryBucketIds :{}", primaryBucketIds);
			Set<Integer> existingBuckets = AdfLuceneHelper.getExistingBuckets(regionPath);
			LogUtil.getCoreLog().info("existingBuckets :{}", existingBuckets);
			// Deletes the on-disk directory of each bucket found on disk that this member does not
			// hold as primary. Example: primary {1, 3} and existing {1, 2, 3} deletes bucket 2
			// only. Non-partitioned regions are left alone.
			for (Integer bucket : existingBuckets) {
				if (!primaryBucketIds.contains(bucket)) {
					LogUtil.getCoreLog().info("delete bucket{}", bucket);
					Util.deleteFile(AdfLuceneHelper.getMmapPath(regionPath, bucket));
				}
			}
		}
	}

	@Override
	public void close(String regionPath) {
		// This check uses the escaped path, as getRepositoryManager does. The manager is
		// closed before its directory provider, and the map entry is removed under the escaped path.
		if (REPOS.containsKey(GridPathNameUtil.escapePath(regionPath))) {
			IRepositoryManager rm = getRepositoryManager(regionPath);
			if (rm != null) {
				rm.close();
			}
			REPOS.remove(GridPathNameUtil.escapePath(regionPath));

			// The directory provider is looked up and closed with the path as given, not the
			// escaped form.
			IDirectoryProvider provider = AdfDirectoryFactory.getInstance().getProvider(regionPath);
			provider.close(regionPath);
		}
	}

	/**
	 * get repository manager of the region path
	 */
	@Override
	public IRepositoryManager getRepositoryManager(String path) {
		path = GridPathNameUtil.escapePath(path);
		return REPOS.get(path);
	}

	@Override
	public Collection<IIndexRepository> getRepositories(String path) {
		path = GridPathNameUtil.escapePath(path);
		if (REPOS.containsKey(path)) {
			return REPOS.get(path).getAllRepositories();
		}
		return null;
	}

	@Override
	public IIndexRepository getRepository(String path, Object key) {
		path = GridPathNameUtil.escapePath(path);
		if (REPOS.containsKey(path)) {
			// The region is fetched by the escaped path, and the manager picks the repository for
			// the key, for example its bucket.
			return REPOS.get(path).getRepository(RegionHelper.getRegion(path), key);
		}
		return null;
	}

	@Override
	public void add(String regionPath, Object key, Object value, Object callbackArgument) {
		processTmpData(regionPath, key, value, true, callbackArgument, false);
	}

	@Override
	public void update(String regionPath, Object key, Object value, Object callbackArgument) {
		// Queues a delete and then an add for the same key. commit() therefore sees two entries
		// for that key and applies them one by one, in this order.
		delete(regionPath, key, callbackArgument);
		add(regionPath, key, value, callbackArgument);
	}

	/*** 处理临时数据 **/
	private void processTmpData(String regionPath, Object key, Object value, boolean isAdd, Object callbackArgument, boolean isTemporal) {

		TmpKey tmpKey = new TmpKey(regionPath, key);
		TmpData tmpData = new TmpData(value, isAdd, callbackArgument, isTemporal);

		List<TmpData> l = null;
		TmpCache cache = getCache();
		Map<TmpKey, List<TmpData>> DATA_ALL = cache.getAllData();
		// reuse the pending list when the key was already touched in this transaction
		if (DATA_ALL.containsKey(tmpKey)) {
			l = DATA_ALL.get(tmpKey);
		} else {
			l = new ArrayList<TmpData>();
			DATA_ALL.put(tmpKey, l);
		}
		l.add(tmpData);

	}

	@Override
	public void commit() throws IOException, QueryNodeException {
		Set<IIndexRepository> repos = new HashSet<IIndexRepository>();
		IIndexRepository repo = null;

		TmpKey tmpKey = null;
		List<TmpData> l = null;

		TmpCache cache = getCache();
		Map<IIndexRepository, List<Document>> DOCS_ADD = cache.getAddDocs();
		Map<IIndexRepository, List<Object>> DOCS_DEL = cache.getDelDocs();
		Map<TmpKey, List<TmpData>> DATA_ALL = cache.getAllData();

		// one global lock serializes commits across all repositories
		synchronized (COMMIT_LOCK) {
			try {

				for (Map.Entry<TmpKey, List<TmpData>> entry : DATA_ALL.entrySet()) {
					tmpKey = entry.getKey();
					l = entry.getValue();
					if (l != null) {
						/** if only have one data record **/
						if (l.size() == 1) {
							processLucene(tmpKey, l.get(0), false, repos);
						} else {
							for (TmpData data : l) {
								processLucene(tmpKey, data, true, repos);
							}
						}
					}
				}

				// Batched deletes run before batched adds. Each batched key had a single queued
				// change, so no key is both deleted and added here.
				long l0 = System.currentTimeMillis();
				/*** delete docs **/
				for (Map.Entry<IIndexRepository, List<Object>> entry : DOCS_DEL.entrySet()) {
					repo = entry.getKey();
					repo.deleteDocs(entry.getValue());
				}
				PerfStatManager.record(this.getClass().getSimpleName(), "deleteDoc", l0);

				l0 = System.currentTimeMillis();
				/** add docs **/
				for (Map.Entry<IIndexRepository, List<Document>> entry : DOCS_ADD.entrySet()) {
					repo = entry.getKey();
					repo.addDocs(entry.getValue());
				}
				PerfStatManager.record(this.getClass().getSimpleName(), "addDocs", l0);

				l0 = System.currentTimeMillis();
				/*** commit repository **/
				for (IIndexRepository r : repos) {
					r.commit();
				}
				PerfStatManager.record(this.getClass().getSimpleName(), "commit", l0);
			} catch (Exception e) {
				throw e;
			} finally {
				// The queue is dropped even if a step throws, so a failed commit loses its pending
				// changes and the next commit starts empty.
				clearCache();
			}
		}
	}

	/** deal with lucene index modification **/
	private void processLucene(TmpKey tmpKey, TmpData tmpData, boolean commit, Set<IIndexRepository> repos) throws IOException,
			QueryNodeException {
		if (tmpKey == null || tmpData == null) {
			return;
		}
		String regionPath = tmpKey.path;

		Object key = tmpKey.key;
		Region<?, ?> region = getRegion(regionPath);
		TmpCache cache = getCache();
		Map<IIndexRepository, List<Document>> DOCS_ADD = cache.getAddDocs();
		Map<IIndexRepository, List<Object>> DOCS_DEL = cache.getDelDocs();
		if (region != null && key != null) {
			IIndexRepository repo = null;
			if (tmpData.isTemporal) {
				// Temporal keys are JSON strings. Only their identity key and temporal UUID fields
				// are copied into a TemporalRKey, which is used to choose the repository, while
				// the document itself still uses the full key string.
				JsonObject regionKey = JsonObject.append(key.toString());
				TemporalRKey trk = new TemporalRKey();
				trk.setIdentityKey(regionKey.getValue("identityKey"));
				trk.setUuid(regionKey.getValue(ReservedFields.TEMPORAL_UUID.fieldName()));
				repo = getRepository(regionPath, trk);
			} else {
				repo = getRepository(regionPath, key);
			}
			if (repo != null) {
				if (tmpData.isAdd) {
					Object value = tmpData.value;
					Document doc = AdfLuceneHelper.buildDocument(regionPath, key.toString(), value);

					if (commit) {
						repo.create(key, value);
					} else {
						if (DOCS_ADD.containsKey(repo)) {
							DOCS_ADD.get(repo).add(doc);
						} else {
							List<Document> docs = new ArrayList<Document>();
							docs.add(doc);
							DOCS_ADD.put(repo, docs);
						}
					}
				} else {
					if (commit) {
						repo.delete(key);
					} else {
						if (DOCS_DEL.containsKey(repo)) {
							DOCS_DEL.get(repo).add(key);
						} else {
							List<Object> docs = new ArrayList<Object>();
							docs.add(key);
							DOCS_DEL.put(repo, docs);
						}
					}
				}
				// Recorded so that commit() commits this repository after the batches are applied.
				repos.add(repo);
			}
		}
	}

	private Region<?, ?> getRegion(String path) {
		// An empty path yields null, which makes processLucene skip the entry.
		if (StringUtils.isEmpty(path)) {
			return null;
		} else {
			return RegionHelper.getRegion(path);
		}
	}

	/** process temporal data */
	@Override
	public void processTemporal(String regionPath, TemporalIndexCollection coll) {
		// Removals are queued before additions, so a key present in both lists is processed as a
		// delete followed by an add.
		if (coll != null) {
			Collection<String> toDeleteKeys = coll.getToDeleteKeys();
			if (toDeleteKeys != null && !toDeleteKeys.isEmpty()) {
				toDeleteKeys.forEach(s -> {
					deleteTemporal(regionPath, s, null);
				});
			}
			ConcurrentHashMap<String, Object> toAddDocs = coll.getToAddEntries();
			if (toAddDocs != null && !toAddDocs.isEmpty()) {
				for (Map.Entry<String, Object> entry : toAddDocs.entrySet()) {
					addTemporal(regionPath, entry.getKey(), entry.getValue(), null);
				}
			}
		}
	}

	private void deleteTemporal(String regionPath, Object key, Object callbackArgument) {
		// Keys must be strings; an empty or null key is logged and dropped. The value is null
		// because only the key matters for a delete.
		String rk = (String) key;
		if (StringUtils.isEmpty(rk)) {
			LogUtil.getCoreLog().error("delete temporal error:".concat("region key can't be null "));
			return;
		}
		processTmpData(regionPath, key, null, false, callbackArgument, true);
	}

	private void addTemporal(String regionPath, Object key, Object value, Object callbackArgument) {

		// Same key rule as deleteTemporal; the entry is flagged temporal so processLucene routes
		// it by its parsed identity key and UUID.
		String rk = (String) key;
		if (StringUtils.isEmpty(rk)) {
			LogUtil.getCoreLog().error("add temporal error:".concat("region key can't be null "));
			return;
		}
		processTmpData(regionPath, rk, value, true, callbackArgument, true);
	}

	@Override
	public void delete(String regionPath, Object key, Object callbackArgument) {
		processTmpData(regionPath, key, null, false, callbackArgument, false);
	}

	@Override
	public AdfIndexerType getType() {
		return AdfIndexerType.LUCENE;
	}

	@Override
	public boolean clearIndex(String regionPath) {
		// Returns false, with a warning, when the path was never opened.
		IRepositoryManager irm = getRepositoryManager(regionPath);
		if (irm != null) {
			return irm.clearIndex();
		} else {
			LogUtil.getCoreLog().warn("Can not get RepositoryManager of regionPath {}!", regionPath);
			return false;
		}

	}

	@Override
	public boolean rebuildIndex(String regionPath) {
		// Same as clearIndex, except a missing manager is logged as an error.
		IRepositoryManager irm = getRepositoryManager(regionPath);
		if (irm != null) {
			return irm.rebuildIndex();
		} else {
			LogUtil.getCoreLog().error("Can not get RepositoryManager of regionPath {}!", regionPath);
			return false;
		}
	}

	/**
	 * Map key for queued changes. Two instances are equal when both the raw path and the key are
	 * equal. equals casts without a type check, so it is only meant to be compared with other
	 * TmpKey objects.
	 */
	class TmpKey {

		String path;
		Object key;

		public TmpKey(String path, Object key) {
			this.path = path;
			this.key = key;
		}

		@Override
		public boolean equals(Object obj) {
			TmpKey anther = (TmpKey) obj;
			return this.path.equals(anther.path) && this.key.equals(anther.key);
		}

		@Override
		public final int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + path.hashCode();
			result = prime * result + key.hashCode();
			return result;
		}
	}

	/**
	 * Per-thread working state. allData is filled as changes are queued; addDocs and delDocs are
	 * filled only during commit(). Plain HashMaps are enough because only one thread uses each
	 * instance.
	 */
	class TmpCache {

		Map<IIndexRepository, List<Document>> addDocs = new HashMap<IIndexRepository, List<Document>>();
		Map<IIndexRepository, List<Object>> delDocs = new HashMap<IIndexRepository, List<Object>>();
		Map<TmpKey, List<TmpData>> allData = new HashMap<TmpKey, List<TmpData>>();

		public TmpCache() {

		}

		public Map<IIndexRepository, List<Document>> getAddDocs() {
			return addDocs;
		}

		public Map<IIndexRepository, List<Object>> getDelDocs() {
			return delDocs;
		}

		public Map<TmpKey, List<TmpData>> getAllData() {
			return allData;
		}
	}

	class TmpData {

		/**
		 * Null for deletes.
		 */
		Object value;

		boolean isAdd;

		Object callbackArgument;

		boolean isTemporal;

		public TmpData(Object value, boolean isAdd, Object callbackArgument, boolean isTemporal) {
			this.value = value;
			this.isAdd = isAdd;
			this.callbackArgument = callbackArgument;
			this.isTemporal = isTemporal;
		}
	}

	@Override
	public void synchronizeBucketData(String regionPath, int bucketId) {
		if (AdfDirectoryFactory.getInstance().isMMAP()) {
			synchronize(regionPath, bucketId);
		}
	}

	private void synchronize(String regionPath, int bucketId) {
		Region<?, ?> region = RegionHelper.getRegion(regionPath);
		if (PartitionRegionHelper.isPartitionedRegion(region)) {
			PartitionedRegion pr = (PartitionedRegion) region;
			// Assumes a partitioned path's manager is the partitioned kind created by open. If
			// none exists yet, the path is opened, and the method gives up when that still yields
			// no manager.
			PartitionedRepositoryManager rm = (PartitionedRepositoryManager) getRepositoryManager(regionPath);
			if (rm == null) {
				open(regionPath);
				if (getRepositoryManager(regionPath) == null) {
					return;
				} else {
					rm = (PartitionedRepositoryManager) getRepositoryManager(regionPath);
				}
			}
			IIndexRepository ir = rm.getRepository(bucketId);
			if (ir != null) {
				BucketRegion br = pr.getDataStore().getLocalBucketById(bucketId);
				LogUtil.getCoreLog().debug("path={},bucketId={},num={},index num={} ", regionPath, bucketId, br.entryCount(), ir.count());
				// A rebuild happens only when the bucket's entry count differs from the index's
				// document count. The whole bucket index is wiped and rebuilt from the bucket's
				// current entries.
				if (br.entryCount() != ir.count()) {
					LogUtil.getCoreLog().debug("start sychronize bucket region data,path={},bucketId={},num={} ", regionPath, bucketId,
							br.entryCount());

					ir.deleteAll();
					Map.Entry entry = null;
					List<Document> docs = new ArrayList<Document>();
					int batchSize = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.LUCENE_BATCHSIZE);
					for (Object o : br.entrySet()) {
						entry = (Map.Entry) o;
						// Entries keyed by TemporalRKey are not indexed in this rebuild.
						if (entry.getKey() instanceof TemporalRKey) {
							continue;
						}
						docs.add(AdfLuceneHelper.buildDocument(regionPath, entry.getKey().toString(), entry.getValue()));
						// Because docs is cleared after each flush, this fires each time the list
						// reaches batchSize. With a size of 500 and 1,200 entries, it flushes 500
						// and 500, and the last 200 are flushed after the loop. A batch size of
						// zero makes the modulo throw ArithmeticException.
						if (docs.size() % batchSize == 0) {
							try {
								ir.addDocs(docs);
								ir.commit();
							} catch (IOException e) {
								// The failed batch is logged and still cleared in finally, so
								// those documents stay out of the index and the loop goes on.
								LogUtil.getCoreLog().error("sychronize bucket region data error,path={},bucketId={},e={} ", regionPath, bucketId, e);
							} finally {
								docs.clear();
							}

						}
					}

					if (!docs.isEmpty()) {
						try {
							ir.addDocs(docs);
							ir.commit();
						} catch (IOException e) {
							LogUtil.getCoreLog().error("sychronize bucket region data error,path={},bucketId={},e={} ", regionPath, bucketId, e);
						}
					}

					LogUtil.getCoreLog().debug("end sychronize bucket region data,path={},bucketId={},num={} ", regionPath, bucketId,
							br.entryCount());
				}
			}
		}
	}

	@Override
	public void clearBucketData(String path, int bucketId) {
		Region<?, ?> region = RegionHelper.getRegion(path);
		if (PartitionRegionHelper.isPartitionedRegion(region)) {
			PartitionedRepositoryManager rm = (PartitionedRepositoryManager) getRepositoryManager(path);
			IIndexRepository ir = rm.removeRepository(bucketId);
			if (ir != null) {
				LogUtil.getCoreLog().info("path:{},bucket:{} moved from PartitionedRepositoryManager", path, bucketId);
				// For memory-mapped storage the index is emptied and closed before its files are
				// deleted from disk; otherwise it is only closed.
				if (AdfDirectoryFactory.getInstance().isMMAP()) {
					ir.deleteAll();
					ir.close();
					Util.deleteFile(AdfLuceneHelper.getMmapPath(path, bucketId));
				} else {
					ir.close();
				}
			}
		}
	}

	private TmpCache getCache() {
		// Each thread gets its own queue, created on first use.
		TmpCache cache = TL_CACHE.get();
		if (cache == null) {
			cache = new TmpCache();
			TL_CACHE.set(cache);
		}
		return cache;
	}

	private void clearCache() {
		TmpCache cache = TL_CACHE.get();
		if (cache != null) {
			cache = null;
			// Removing the thread's cache means the next getCache call starts with empty maps.
			TL_CACHE.set(null);
		}
	}

	@Override
	public Set<String> query(String path, String queryStr, String orderBys) {
		// Combines the matching keys from every repository of the path. A repository that fails is
		// logged and skipped, so the result can be partial, and an unopened path yields an empty
		// set.
		Set<String> keys = new HashSet<>();
		Collection<IIndexRepository> repos = getRepositories(path);
		if(repos != null && !repos.isEmpty()){
			for (IIndexRepository repo : repos) {
				try {
					keys.addAll(repo.findAllKeys(queryStr));
				} catch (IOException | QueryNodeException e) {
					LogUtil.getCoreLog().error("lucene query error:",e);
				}
			}
		}
		return keys;
	}
}
