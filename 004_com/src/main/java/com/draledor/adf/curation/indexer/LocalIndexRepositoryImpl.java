/*
 * Keeps one Lucene index per bucket of a region: an IndexWriter plus a SearcherManager opened on
 * it, so searches see uncommitted writes once the manager is refreshed. Write methods go straight
 * to the writer; single-key create and delete also bump a pending-write counter and the
 * last-update time. Commit flushes the writer, refreshes searchers and takes the counted writes
 * back off. Read methods acquire a searcher and release it in finally. Most public methods first
 * ask isClosed and, when it is true, return quietly with null, 0, -1 or nothing.
 */
package com.draledor.adf.curation.indexer;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.NanoTimer;
import com.gemstone.gemfire.internal.cache.BucketRegion;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.client.api.query.QueryHelper;
import com.draledor.adf.grid.common.ADFException;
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
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

public class LocalIndexRepositoryImpl implements IIndexRepository {
    /**
     * Read once at class load. When true, commit records its start time and the RAM-buffered
     * document count in start and numRam.
     */
    protected static final boolean indexMonitor = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.LUCENE_STATISTIC);

    protected final IndexWriter writer;

    /**
     * Hands out point-in-time searchers. Changes become visible only after maybeRefresh, which
     * commit, deleteAll and maybeRefresh call.
     */
    protected final SearcherManager searcherManager;

    protected String regionPath;

    protected Integer bucketId;

    /**
     * Number of counted writes since the last commit; statistics raises it and commit lowers it.
     */
    protected final AtomicInteger size;

    protected final AtomicLong lastUpdateTime;

    protected final AtomicLong lastCommitTime;

    protected long start;

    protected int numRam;


    public LocalIndexRepositoryImpl(String regionPath, Integer bucketId, IndexWriter writer) throws IOException {
        this.writer = writer;
        // Builds the manager directly on the writer, so searches read near-real-time state rather
        // than only committed segments. A null factory gives default searchers.
        this.searcherManager = new SearcherManager(writer, true, true, null);
        this.regionPath = regionPath;
        this.bucketId = bucketId;
        this.size = new AtomicInteger(0);
        // Both timestamps start at construction, so a fresh repository looks just updated and just
        // committed.
        this.lastUpdateTime = new AtomicLong(System.currentTimeMillis());
        this.lastCommitTime = new AtomicLong(System.currentTimeMillis());
    }

    @Override
    public void create(Object key, Object value) throws IOException {
        if (isClosed()){
            return;
        }
        Document doc = AdfLuceneHelper.buildDocument(this.regionPath, key.toString(), value);
        LogUtil.getCoreLog().debug("add lucene document :path={},key={}", this.regionPath, key);
        this.writer.addDocument(doc);
        statistics();
    }

    /**
     * Replaces a document by deleting every document with the key's id and then adding a new one.
     * The two writer calls are separate and each counts as a write, so size grows by two. A
     * refresh between them would show no document for the key.
     */
    public void update(Object key, Object value) throws IOException, QueryNodeException {
        if (isClosed()){
            return;
        }
        delete(key);
        create(key, value);
    }

    /**
     * Deletes by an exact phrase match on "_id_", built from the region path and the key; the id
     * goes through keyword before it is quoted.
     */
    public void delete(Object key) throws IOException, QueryNodeException {
        if (isClosed()){
            return;
        }
        String id = AdfLuceneHelper.bulidId(this.regionPath, key.toString());

        LogUtil.getCoreLog().debug("delete lucene document : path={}.id={}", this.regionPath, id);

        StringBuilder sb = new StringBuilder();

        sb.append("_id_").append(":")
            .append("\"").append(AdfLuceneHelper.keyword(id)).append("\"");

        String qryStr = QueryHelper.buildCriteria().keywords(sb.toString()).toQueryString();
        Query query = LuceneQueryProvider.getQuery(qryStr);

        this.writer.deleteDocuments(query);
        statistics();
    }

    public void delete(Query query) throws IOException{
        if (isClosed()){
            return;
        }
        this.writer.deleteDocuments(query);
        statistics();
    }

    /**
     * Comes from the writer, so it can differ from count(query), which sees only the last
     * refreshed searcher.
     */
    public long count() {
        if (isClosed()){
            return  0L;
        }
        return this.writer.numDocs();
    }

    public int count(Query query) throws IOException {
        if (isClosed()){
            return  0;
        }
        int count = 0;
        IndexSearcher searcher = this.searcherManager.acquire();
        try {
            count = searcher.count(query);
        } finally {
            searcherManager.release(searcher);
        }
        return count;
    }

    /**
     * Synchronized so that concurrent commits do not interleave the writer commit, the refresh and
     * the update of the size counter.
     */
    @Override
    public synchronized void commit() throws IOException {
        if (isClosed()){
            return;
        }
        long startTime = System.currentTimeMillis();
        if (indexMonitor) {
            this.start = NanoTimer.getTime();
            this.numRam = this.writer.numRamDocs();
        }

        // Example: size is 5 when the commit starts and 2 writes land during it. Size reaches 7
        // and then drops to 2, leaving those 2 pending for the next commit.
        int committed = size.get();
        this.writer.commit();
        // Refreshes after the commit so new searchers see the committed state. If this or the
        // commit throws, the counter update and lastCommitTime are skipped.
        this.searcherManager.maybeRefresh();

        LogUtil.getCoreLog()
               .trace("finish commit documents success : regionPath={},cost={}ms", regionPath, System.currentTimeMillis() - startTime);
        // size counts writes since the last commit and drops here by the writes counted before the
        // commit started. lastCommitTime is set only after the commit succeeds.
        size.addAndGet(-committed);
        lastCommitTime.set(System.currentTimeMillis());
    }

    /**
     * MMAP: for a partitioned region, closed when the local bucket with this id is missing,
     * destroyed or not primary; otherwise closed if the writer is. REGION: the same bucket test
     * runs on the colocated ".files" region, or, if that region is not partitioned, its destroyed
     * state is used; then the writer is checked. Any other directory type reports open without
     * checking the writer. The region is looked up again on each call.
     */
    public boolean isClosed() {
        AdfDirectoryType type = AdfDirectoryFactory.getInstance().getCurrentType();
        Region<?, ?> region = RegionHelper.getRegion(regionPath);
        boolean isClosed = false;
        switch (type) {
            case MMAP:
                if (PartitionRegionHelper.isPartitionedRegion(region)) {
                    BucketRegion bucketRegion = ((PartitionedRegion) region).getDataStore().getLocalBucketById(bucketId);
                    if (bucketRegion == null || bucketRegion.isDestroyed() || !bucketRegion.getBucketAdvisor().isPrimary()) {
                        isClosed = true;
                    }
                }
                if (!isClosed) {
                    isClosed = !this.writer.isOpen();
                }

                break;
            case REGION:
                Region<?, ?> fileRegion = RegionHelper.getRegion(AdfLuceneHelper.buildColocatedRegionName(region, ".files"));
                if (PartitionRegionHelper.isPartitionedRegion(fileRegion)) {
                    BucketRegion bucketRegion = ((PartitionedRegion) fileRegion).getDataStore().getLocalBucketById(bucketId);
                    if (bucketRegion == null || bucketRegion.isDestroyed() || !bucketRegion.getBucketAdvisor().isPrimary()) {
                        isClosed = true;
                    }
                } else {
                    isClosed = fileRegion.isDestroyed();
                }
                if (!isClosed) {
                    isClosed = !this.writer.isOpen();
                }
                LogUtil.getCoreLog().trace("region {},bucketId {}, is closed {}", regionPath, bucketId, isClosed);
                break;
            default:
                break;
        }

        return isClosed;
    }

    /**
     * Only create and the two delete methods call this, so addDocs and deleteDocs leave size and
     * lastUpdateTime unchanged.
     */
    private void statistics() {
        size.incrementAndGet();
        lastUpdateTime.set(System.currentTimeMillis());
    }

    private void reset() {
        size.set(0);
    }

    public int getSize() {
        return size.get();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime.get();
    }

    public long getLastCommitTime() {
        return lastCommitTime.get();
    }

    public void setLastCommitTime(long time) {
        lastCommitTime.set(time);
    }

    /**
     * Clears the index and shrinks it to one segment: delete, commit, merge, commit again, then
     * refresh so searchers stop showing old documents. It runs without the isClosed check and
     * turns any exception into false after logging. A failure midway can leave documents deleted
     * but not merged.
     */
    public boolean deleteAll() {
        try {
            this.writer.deleteAll();
            this.writer.commit();
            this.writer.forceMerge(1);
            writer.commit();
            this.searcherManager.maybeRefresh();
            return true;
        } catch (Exception e) {
            LogUtil.getCoreLog().error("delete all document error:", e);
        }
        return false;
    }

    public Integer getBucketId() {
        return bucketId;
    }

    /**
     * A null sf falls back to an ascending string sort on "_id_", which needs doc values on that
     * field. With after null the search starts from the first hit; passing the last FieldDoc of a
     * page gives the next numHits. The two trues make Lucene fill in scores and the max score, so
     * scoreDoc.score is set under a field sort. Each hit is cast to FieldDoc to read its sort
     * values.
     */
    private void queryAfterWithCache(FieldDoc after, Query query, Sort sf, int numHits, IndexResultCollector collector) throws IOException {
        IndexSearcher searcher = this.searcherManager.acquire();
        try {
            if (sf == null) {
                SortField[] arr = new SortField[1];
                arr[0] = new SortField("_id_", SortField.Type.STRING,false);
                sf = new Sort(arr);
            }

            TopFieldDocs docs = searcher.searchAfter(after, query, numHits, sf, true, true);

            TopEntriesCollector tCollector = (TopEntriesCollector) collector;

            // Total number of matches for the query, not just this page.
            tCollector.totalHits = docs.totalHits;

            Document doc = null;
            String key = null;
            for (ScoreDoc scoreDoc : docs.scoreDocs) {
                doc = searcher.doc(scoreDoc.doc);
                key = AdfLuceneHelper.buildKeyfromId(doc);
                Object[] sortValues = ((FieldDoc) scoreDoc).fields;
                TopEntry t = new TopEntry(this.bucketId, key, scoreDoc.score, AdfLuceneHelper.parseBytesRef(sortValues));
                tCollector.collect(t);
            }
        } finally {
            searcherManager.release(searcher);
        }
    }

    private void queryAfterWithoutCache(FieldDoc after, Query query, Sort sf, int numHits, IndexResultCollector collector) throws IOException {
        IndexSearcher searcher = this.searcherManager.acquire();
        try {
            if (sf == null) {
                SortField[] arr = new SortField[1];
                arr[0] = new SortField("_id_", SortField.Type.STRING,false);
                sf = new Sort(arr);
            }

            TopFieldDocs docs = searcher.searchAfter(after, query, numHits, sf, true, true);

            SimpleTopEntriesCollector tCollector = (SimpleTopEntriesCollector) collector;

            Document doc = null;
            String key = null;
            for (ScoreDoc scoreDoc : docs.scoreDocs) {
                doc = searcher.doc(scoreDoc.doc);
                key = AdfLuceneHelper.buildKeyfromId(doc);
                Object[] sortValues = ((FieldDoc) scoreDoc).fields;
                // This variant records no bucket id and no total hit count.
                SimpleTopEntry t = new SimpleTopEntry(key,null, scoreDoc.score, AdfLuceneHelper.parseBytesRef(sortValues));
                tCollector.collect(t);
            }
        } finally {
            searcherManager.release(searcher);
        }
    }

    /**
     * withCache true needs a TopEntriesCollector and false needs a SimpleTopEntriesCollector; any
     * other collector fails with ClassCastException.
     */
    public void queryAfter(FieldDoc after, Query query, Sort sf, int numHits, IndexResultCollector collector, boolean withCache) throws IOException {
        if (isClosed()){
            return;
        }
        if (withCache) {
            queryAfterWithCache(after, query, sf, numHits, collector);
        } else {
            queryAfterWithoutCache(after, query, sf, numHits, collector);
        }
    }

    /**
     * Returns the internal Lucene number of the first hit matching key.toString() on "_id_", or -1
     * when closed or when nothing matches. That number is meaningful only for the searcher
     * snapshot that found it.
     */
    public int getDocmentByKey(Object key) throws IOException, QueryNodeException {
        if (isClosed()){
            return -1;
        }
        IndexSearcher searcher = this.searcherManager.acquire();
        try {
            Query query = LuceneQueryProvider.getQuery(QueryHelper.buildCriteria("_id_").is(key.toString()).toQueryString());
            TopDocs docs = searcher.search(query, 1);
            for (ScoreDoc scoreDoc : docs.scoreDocs) {
                    return scoreDoc.doc;
            }
        } finally {
            searcherManager.release(searcher);
        }
        return -1;
    }

    /**
     * Adds a batch in one writer call; null or empty lists do nothing.
     */
    public void addDocs(List<Document> docs) throws IOException {
        if (isClosed()){
            return;
        }
        if (docs == null || docs.isEmpty()) {
            return;
        }

        this.writer.addDocuments(docs);
    }

    public void deleteDocs(List<Object> keys) throws IOException, QueryNodeException {
        if (isClosed()){
            return;
        }
        if (keys == null || keys.isEmpty()) {
            return;
        }

        // Sized for every key. For keys [a, null, b], only queries[0] and queries[1] are filled
        // and queryCount ends at 2.
        Query[] queries = new Query[keys.size()];
        int queryCount = 0;

        Object key = null;
        StringBuilder sb = null;
        String qryStr = null;
        Query query =  null;
        String id = null;
        int len = keys.size();
        for (int i = 0; i < len; i++) {
            key = keys.get(i);
            if (key == null) {
                continue;
            }
            id = AdfLuceneHelper.bulidId(regionPath, key.toString());
            sb = new StringBuilder();
            sb.append("_id_").append(":")
                .append("\"").append(AdfLuceneHelper.keyword(id)).append("\"");

            qryStr = QueryHelper.buildCriteria().keywords(sb.toString()).toQueryString();
            query = LuceneQueryProvider.getQuery(qryStr);
            queries[queryCount++] = query;
        }
        // null keys are skipped, so only the filled part of the array is passed on
        this.writer.deleteDocuments(Arrays.copyOf(queries, queryCount));
    }

    /**
     * Wraps an IOException in an unchecked ADFException.
     */
    public void maybeRefresh() {
        try {
            this.searcherManager.maybeRefresh();
        } catch (IOException e) {
            throw new ADFException(e);
        }
    }

    /**
     * Returns every match in score order, capped at the total from count(query). That total comes
     * from a separately acquired searcher, so a refresh between the two can make them disagree.
     */
    @Override
    public List<String> findAllKeys(Query query) throws IOException {
        if (isClosed()){
            return null;
        }
        IndexSearcher searcher = this.searcherManager.acquire();
        List<String> keys = new ArrayList<String>();
        Document doc = null;
        try {
            int count = count(query);
            if (count == 0)
                return keys;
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

    /**
     * Closes the writer, then the searcher manager, then the directory taken from the writer
     * beforehand. Each step has its own catch, so a failure is logged and the later steps still
     * run. No isClosed check is made.
     */
    public void close( ) {

        Directory dir = this.writer.getDirectory();

        try {
            this.writer.close();
        } catch (IOException e) {
            LogUtil.getCoreLog().error("close writer error:{}", e);
        }

        try {
            this.searcherManager.close();
        } catch (IOException e) {
            LogUtil.getCoreLog().error("close searcherManager error:{}", e);
        }

        try {
            dir.close();
        } catch (IOException e) {
            LogUtil.getCoreLog().error("close Directory error:{}", e);
        }
    }

    /**
     * forceMergeDeletes(false) starts merging away deleted documents and returns without waiting
     * for the merges to finish.
     */
    public void optimizeIndex() {
        if (isClosed()){
            return;
        }
        try {
            writer.forceMergeDeletes(false);
        } catch (IOException e) {
            LogUtil.getCoreLog().error("optimize index error:",e.getMessage());
        }
    }

}
