/*
 * Wraps one Lucene IndexWriter for one bucket of a region, with a SearcherManager opened on that
 * writer for near-real-time reads. Writes add or delete documents matched on an "_id_" field built
 * from the region path and key, and most of them bump a pending-update counter and the last update
 * time. commit flushes to disk, refreshes the searcher and lowers that counter. Most public
 * operations first call isClosed, which checks the directory type and whether the bucket is still
 * local and primary, and quietly return a default when it is closed. Queries borrow a searcher,
 * page with searchAfter and push TopEntry or SimpleTopEntry objects into the caller's collector.
 */
package com.draledor.adf.grid.indexer.lucene.internal.repository.impl;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.NanoTimer;
import com.gemstone.gemfire.internal.cache.BucketRegion;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.client.api.query.QueryHelper;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.indexer.lucene.AdfLuceneHelper;
import com.draledor.adf.grid.indexer.lucene.LuceneQueryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.directory.AdfDirectoryFactory;
import com.draledor.adf.grid.indexer.lucene.internal.directory.AdfDirectoryType;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.SimpleTopEntriesCollector;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.SimpleTopEntry;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TopEntriesCollector;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TopEntry;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IndexResultCollector;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.mbean.lucene.LuceneStatistics;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.Directory;

public class IndexRepositoryImpl implements IIndexRepository {
    /**
     * Read once when the class loads. When true, commit records its timing and the count of
     * RAM-buffered documents to the statistics bean.
     */
    private static final boolean indexMonitor = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.LUCENE_STATISTIC);
    private final LuceneStatistics statistic;
    private final IndexWriter writer;
    private final SearcherManager searcherManager;
    private String regionPath;
    private Integer bucketId;
    /**
     * Updates since the last commit. Only create, delete(Object) and delete(Query) raise it,
     * through statistics(), while addDocs, deleteDocs and deleteAll leave it unchanged.
     */
    private final AtomicInteger size;
    private final AtomicLong lastUpdateTime;
    private final AtomicLong lastCommitTime;
    /**
     * start and numRam are shared instance fields written only inside the synchronized commit, so
     * concurrent commits cannot interleave them.
     */
    private long start;
    private int numRam;

    public IndexRepositoryImpl(String regionPath, Integer bucketId, IndexWriter writer) throws IOException {
        this.writer = writer;
        // The searcher is opened from the writer, so refreshed searchers see uncommitted adds and
        // deletes. A null factory gives default searchers.
        this.searcherManager = new SearcherManager(writer, true, true, null);
        this.regionPath = regionPath;
        this.bucketId = bucketId;
        this.size = new AtomicInteger(0);
        this.lastUpdateTime = new AtomicLong(System.currentTimeMillis());
        this.lastCommitTime = new AtomicLong(System.currentTimeMillis());
        // May be null. commit checks for that before recording.
        this.statistic = MBeanUtil.getLuceneIndexerStatistics(regionPath);
    }

    @Override
    public void create(Object key, Object value) throws IOException {
        if (isClosed()) {
            return;
        }
        Document doc = AdfLuceneHelper.buildDocument(regionPath, key.toString(), value);
        LogUtil.getCoreLog().debug("add lucene document :path={},key={}", regionPath, key);
        // The added document is not visible to count or queries until maybeRefresh or commit
        // refreshes the searcher.
        writer.addDocument(doc);
        statistics();
    }

    @Override
    public void update(Object key, Object value) throws IOException, QueryNodeException {
        if (isClosed()) {
            return;
        }
        // One update counts twice in the pending size, once for the delete and once for the add.
        // For example, size goes from 0 to 2.
        delete(key);
        create(key, value);
    }

    @Override
    public void delete(Object key) throws IOException, QueryNodeException {
        if (isClosed()) {
            return;
        }
        String id = AdfLuceneHelper.bulidId(regionPath, key.toString());
        LogUtil.getCoreLog().debug("delete lucene document : path={}.id={}", regionPath, id);
        StringBuilder sb = new StringBuilder();
        // The id is wrapped in double quotes so that the whole id is matched as one value against
        // "_id_".
        sb.append("_id_").append(":\"")
                .append(AdfLuceneHelper.keyword(id)).append("\"");
        String qryStr = QueryHelper.buildCriteria().keywords(sb.toString()).toQueryString();
        Query query = LuceneQueryProvider.getQuery(qryStr, "*:*", null);
        writer.deleteDocuments(query);
        statistics();

    }

    @Override
    public void delete(Query query) throws IOException {
        if (isClosed()) {
            return;
        }
        writer.deleteDocuments(query);
        statistics();
    }

    @Override
    public long count() {
        if (isClosed()) {
            return 0;
        }
        // Counts from the writer, not from the refreshed searcher, so it can differ from
        // count(query) until the next refresh.
        return writer.numDocs();
    }

    @Override
    public int count(Query query) throws IOException {
        if (isClosed()) {
            return 0;
        }
        int count = 0;
        // The searcher is released in finally so that SearcherManager can free old readers. The
        // count reflects only the last refresh.
        IndexSearcher searcher = searcherManager.acquire();
        try {
            count = searcher.count(query);
        } finally {
            searcherManager.release(searcher);
        }

        return count;
    }

    @Override
    public synchronized void commit() throws IOException {
        if (isClosed()) {
            return;
        }
        long startTime = System.currentTimeMillis();
        if (indexMonitor) {
            start = NanoTimer.getTime();
            numRam = writer.numRamDocs();
        }
        // Read before the commit so that updates made while committing stay counted. For example,
        // 5 is read, 2 more arrive during writer.commit, and 2 remain afterwards.
        int pending = size.get();
        writer.commit();
        // Refreshes after the commit so that searches see the committed state.
        searcherManager.maybeRefresh();
        if (indexMonitor && this.statistic != null) {
            long end = NanoTimer.getTime();
            this.statistic.endCommit(start, end, numRam);
        }
        LogUtil.getCoreLog().trace("finish commit documents success : regionPath={},cost={}ms", regionPath, System.currentTimeMillis() - startTime);
        // The pending-update counter is reduced by the count read before the commit, only after a
        // commit succeeds. If it throws, the count is kept and the next commit picks it up.
        size.addAndGet(-pending);
        lastCommitTime.set(System.currentTimeMillis());
    }

    @Override
    public boolean isClosed() {
        AdfDirectoryType type = AdfDirectoryFactory.getInstance().getCurrentType();
        Region<?, ?> region = RegionHelper.getRegion(regionPath);
        boolean isClosed = false;
        // a repository is treated as closed when its bucket is gone or no longer primary here
        switch (type) {
            case MMAP:
                // A non-partitioned region under MMAP skips the bucket check, and only the
                // writer's open state decides.
                if (PartitionRegionHelper.isPartitionedRegion(region)) {
                    final PartitionedRegion pr = ((PartitionedRegion) region);
                    BucketRegion bucketRegion = pr.getDataStore().getLocalBucketById(bucketId);
                    if (bucketRegion == null || bucketRegion.isDestroyed() || !bucketRegion.getBucketAdvisor().isPrimary()) {
                        isClosed = true;
                    }
                }
                if (!isClosed) isClosed = !writer.isOpen();
                break;
            case REGION:
                // Under REGION the index files live in a colocated region with a ".files" suffix,
                // so that region's bucket is checked instead of the data region's.
                Region<?, ?> fileRegion = RegionHelper.getRegion(AdfLuceneHelper.buildColocatedRegionName(region, ".files"));
                if (PartitionRegionHelper.isPartitionedRegion(fileRegion)) {
                    final PartitionedRegion pr = ((PartitionedRegion) fileRegion);
                    BucketRegion bucketRegion = pr.getDataStore().getLocalBucketById(bucketId);
                    if (bucketRegion == null || bucketRegion.isDestroyed() || !bucketRegion.getBucketAdvisor().isPrimary()) {
                        isClosed = true;
                    }
                } else {
                    // A non-partitioned file region counts as closed only once it is destroyed.
                    isClosed = fileRegion.isDestroyed();
                }
                if (!isClosed) isClosed = !writer.isOpen();
                LogUtil.getCoreLog().trace("region {},bucketId {}, is closed {}", regionPath, bucketId, isClosed);
        }
        // Any directory type other than MMAP or REGION matches no case, so false is returned
        // without checking the writer.
        return isClosed;
    }

    private void statistics() {
        size.incrementAndGet();
        lastUpdateTime.set(System.currentTimeMillis());
    }

    @Override
    public int getSize() {
        return size.get();
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime.get();
    }

    public long getLastCommitTime() {
        return lastCommitTime.get();
    }

    /**
     * Lets callers overwrite the time that commit would otherwise set.
     */
    public void setLastCommitTime(long time) {
        lastCommitTime.set(time);
    }

    @Override
    public boolean deleteAll() {
        // No isClosed check is made here. It deletes everything, commits, merges down to one
        // segment and commits again so that the merged state is on disk, then refreshes. The
        // pending size is not reset. Any exception is logged and gives false.
        try {
            writer.deleteAll();
            writer.commit();
            writer.forceMerge(1);
            writer.commit();
            searcherManager.maybeRefresh();
            return true;
        } catch (Exception e) {
            LogUtil.getCoreLog().error("delete all document error:", e);
        }
        return false;
    }

    @Override
    public Integer getBucketId() {
        return bucketId;
    }

    private void queryAfterWithCache(FieldDoc after, Query query, Sort sf, int numHits, IndexResultCollector collector) throws IOException {
        IndexSearcher searcher = searcherManager.acquire();
        try {
            // With no sort given, hits are ordered by "_id_" as an ascending string. This gives a
            // fixed order, so the FieldDoc passed as after on the next page points to a stable
            // position.
            if (sf == null) {
                SortField[] arr = new SortField[1];
                arr[0] = new SortField("_id_", SortField.Type.STRING, false);
                sf = new Sort(arr);
            }
            // A null after returns the first page. The two true flags make Lucene compute each
            // hit's score and the maximum score.
            TopFieldDocs docs = searcher.searchAfter(after, query, numHits, sf, true, true);
            // The collector must be a TopEntriesCollector, otherwise a ClassCastException is
            // thrown. totalHits is set only on this path.
            TopEntriesCollector tCollector = (TopEntriesCollector) collector;
            tCollector.totalHits = docs.totalHits;
            for (ScoreDoc scoreDoc : docs.scoreDocs) {
                Document doc = searcher.doc(scoreDoc.doc);
                String key = AdfLuceneHelper.buildKeyfromId(doc);
                // A search with a Sort returns FieldDoc hits, so this cast holds. fields holds the
                // values each hit was sorted by.
                Object[] sortValues = ((FieldDoc) scoreDoc).fields;
                TopEntry t = new TopEntry(bucketId, key, scoreDoc.score, AdfLuceneHelper.parseBytesRef(sortValues));
                tCollector.collect(t);
            }
        } finally {
            searcherManager.release(searcher);
        }

    }

    private void queryAfterWithoutCache(FieldDoc after, Query query, Sort sf, int numHits, IndexResultCollector collector) throws IOException {
        IndexSearcher searcher = searcherManager.acquire();
        try {
            if (sf == null) {
                SortField[] arr = new SortField[1];
                arr[0] = new SortField("_id_", SortField.Type.STRING, false);
                sf = new Sort(arr);
            }
            TopFieldDocs docs = searcher.searchAfter(after, query, numHits, sf, true, true);
            // The collector must be a SimpleTopEntriesCollector. totalHits is not set, and each
            // entry is given null as its second argument.
            SimpleTopEntriesCollector tCollector = (SimpleTopEntriesCollector) collector;
            for (ScoreDoc scoreDoc : docs.scoreDocs) {
                Document doc = searcher.doc(scoreDoc.doc);
                String key = AdfLuceneHelper.buildKeyfromId(doc);
                Object[] sortValues = ((FieldDoc) scoreDoc).fields;
                SimpleTopEntry t = new SimpleTopEntry(key,null, scoreDoc.score, AdfLuceneHelper.parseBytesRef(sortValues));
                tCollector.collect(t);
            }
        } finally {
            searcherManager.release(searcher);
        }

    }


    @Override
    public void queryAfter(FieldDoc after, Query query, Sort sf, int numHits, IndexResultCollector collector, boolean withCache) throws IOException {
        if (isClosed()) {
            return;
        }
        // Chooses the result type: TopEntry with bucket id and total hits, or SimpleTopEntry.
        if (withCache) {
            queryAfterWithCache(after, query, sf, numHits, collector);
        } else {
            queryAfterWithoutCache(after, query, sf, numHits, collector);
        }
    }


    @Override
    public int getDocmentByKey(Object key) throws IOException, QueryNodeException {
        if (isClosed()) {
            return -1;
        }
        IndexSearcher searcher = searcherManager.acquire();
        try {
            // The key is the document id already built by AdfLuceneHelper.bulidId (see
            // LuceneManagerService.viewFieldsByKey).
            Query query = LuceneQueryProvider.getQuery(QueryHelper.buildCriteria("_id_").is(key.toString()).toQueryString(), "*:*", null);
            // Returns the first match's internal doc id, or -1 when there is none. Lucene doc ids
            // belong to one reader and can change after merges.
            TopDocs docs = searcher.search(query, 1);
            for (ScoreDoc scoreDoc : docs.scoreDocs) {
                return scoreDoc.doc;
            }
            return -1;
        } finally {
            searcherManager.release(searcher);
        }
    }

    @Override
    public void addDocs(List<Document> docs) throws IOException {
        if (isClosed()) {
            return;
        }
        // A null or empty list is a no-op. The documents go in as one batch and do not touch the
        // pending size.
        if (docs != null) {
            if (docs.isEmpty()) {
                return;
            }
            writer.addDocuments(docs);
        }
    }

    @Override
    public void deleteDocs(List<Object> keys) throws IOException, QueryNodeException {
        if (isClosed()) {
            return;
        }
        if (keys != null) {
            if (keys.isEmpty()) {
                return;
            }
            List<Query> queries = new ArrayList<>(keys.size());
            Object key = null;
            String id = null;
            StringBuilder sb = null;
            String qryStr = null;
            Query query = null;
            for (int i = 0, len = keys.size(); i < len; i++) {
                key = keys.get(i);
                if (key != null) {
                    id = AdfLuceneHelper.bulidId(regionPath, key.toString());
                    sb = new StringBuilder();
                    sb.append("_id_").append(":\"")
                            .append(AdfLuceneHelper.keyword(id)).append("\"");
                    qryStr = QueryHelper.buildCriteria().keywords(sb.toString()).toQueryString();
                    query = LuceneQueryProvider.getQuery(qryStr, "*:*", null);
                    // Null keys are skipped and get no query.
                    queries.add(query);
                }
            }
            // All deletes go through a single writer call. If every key was null, an empty array
            // is passed.
            writer.deleteDocuments(queries.toArray(new Query[0]));
        }

    }

    @Override
    public void maybeRefresh() {
        try {
            // Wraps the IOException in the unchecked ADFException, so callers do not declare it.
            searcherManager.maybeRefresh();
        } catch (IOException e) {
            throw new ADFException(e);
        }
    }

    @Override
    public List<String> findAllKeys(Query query) throws IOException {
        if (isClosed()) {
            // Returns null when closed but an empty list when nothing matches, so callers must
            // handle both.
            return null;
        }
        IndexSearcher searcher = searcherManager.acquire();
        List<String> keys = new ArrayList<>();
        org.apache.lucene.document.Document doc = null;
        try {
            // The exact hit count sizes the search so that every match is returned in one call. A
            // count of zero returns the empty list without searching.
            int count = count(query);
            if (count == 0) {
                return keys;
            }
            TopDocs topdocs = searcher.search(query, count);
            for (ScoreDoc scoreDoc : topdocs.scoreDocs) {
                doc = searcher.doc(scoreDoc.doc);
                keys.add(AdfLuceneHelper.buildKeyfromId(doc));
            }
            LogUtil.getCoreLog().debug("key size {}", keys.size());
            return keys;
        } finally {
            searcherManager.release(searcher);
        }
    }

    @Override
    public void close() {
        // The directory is taken before anything closes. Each close is attempted even if an
        // earlier one failed, in the order writer, searcher manager, directory, and errors are
        // logged, not thrown.
        Directory dir = writer.getDirectory();
        try {
            writer.close();
        } catch (IOException e) {
            LogUtil.getCoreLog().error("close writer error:{}", e);
        }

        try {
            searcherManager.close();
        } catch (IOException e) {
            LogUtil.getCoreLog().error("close searcherManager error:{}", e);
        }

        try {
            dir.close();
        } catch (IOException e) {
            LogUtil.getCoreLog().error("close Directory error:{}", e);
        }
    }

    @Override
    public void optimizeIndex() {
        if (isClosed()) {
            return;
        }
        try {
            // false makes the call start merges of segments with deletions without waiting for
            // them to finish. Failures are logged, not thrown.
            this.writer.forceMergeDeletes(false);
        } catch (IOException e) {
            LogUtil.getCoreLog().error("optimize index error:", new Object[]{e.getMessage()});
        }
    }
}
