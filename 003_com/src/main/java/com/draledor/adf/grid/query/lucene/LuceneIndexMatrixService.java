/*
 * Pages Lucene query results over a partitioned region by cutting the sorted hits into fixed-size
 * blocks of LuceneParam.BLOCK_SIZE entries, and caches each block's bounds (an index matrix) plus
 * each member's local results. A page request goes from queryPage to queryPageOnServer, which
 * either walks the blocks of one query through getOneBlock or merges two block streams by join
 * values. getOneBlock reuses a cached block through queryWithCache and visitIndexOnRegion, or
 * builds it through buildIndexOnServer and buildIndexOnRegion; both region-side paths end in
 * queryOnBuckets, which queries each local repository and merges the hits. One LuceneParam is
 * mutated from block to block (after, usePrevMax, limit), so blocks must be fetched in ascending
 * order.
 */
package com.draledor.adf.grid.query.lucene;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.gemstone.gemfire.internal.NanoTimer;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;
import com.draledor.adf.grid.indexer.lucene.AdfLuceneHelper;
import com.draledor.adf.grid.indexer.lucene.LuceneQueryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.JoinComponent;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.JoinResults;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.LuceneParam;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TopEntriesCollector;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TopEntriesCollectorManager;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TopEntriesFunctionCollector;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TopEntry;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.mbean.lucene.LuceneStatistics;
import com.draledor.adf.grid.query.IndexCacheExpireException;
import com.draledor.adf.grid.query.IndexSearchException;
import com.draledor.adf.grid.query.ServerPageResults;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under a fixed name and exposed as a remote service; the methods
 * tagged RemoteMethod are the ones reached through the IBiz.remote proxies used below, on a
 * server, on every member or on the region's data buckets.
 */
@Component("_lucene_index_matrix_service")
@RemoteService(securityCheckFlag=false)
public class LuceneIndexMatrixService {

    /**
     * Read once when the class loads; when true, visitIndexOnRegion records each read's start and
     * end time in the region's LuceneStatistics MBean.
     */
    private static final boolean indexMonitor = ADFConfigHelper
            .getBoolean(ADFConfigHelper.ITEMS.LUCENE_STATISTIC);

    /**
     * Supplies the per-bucket index repositories of a region path; count and queryOnBuckets
     * iterate them on the member that runs the region function.
     */
    @Autowired
    private IIndexerProvider indexer;

    /**
     * Prepares a block query that has no resume point. For a page after the first, a block after
     * the first and a null after, it resumes after the previous cached block's max. If no previous
     * block is cached, it widens the limit to cover every block up to this one, so the query reads
     * from the start. Example: if BLOCK_SIZE were 100, blockIndex 2 gives a limit of 300.
     */
    private void adjustParam(String path, LuceneParam queryParam, int blockIndex) {
        if (queryParam.getPageNo() > LuceneParam.FIRST_PAGE
                && queryParam.getAfter() == null && blockIndex > LuceneParam.FIRST_BLOCK) {
            // The previous block's max is the last sort value it held, so searching after it
            // starts exactly at this block.
            IndexMatrixBlock prev = LuceneIndexMatrixHelper.getPrevBlock(path, queryParam,
                    blockIndex);
            if (prev != null) {
                // usePrevMax makes queryOnBuckets fetch one extra hit and drop the first one when
                // it equals this boundary value.
                queryParam.setAfter(prev.getMax());
                queryParam.setUsePrevMax(true);// need magnify number of top
                // records to get unique
                // results
                LogUtil.getCoreLog().warn("Found previous block,blockIndex={},set after={} ",
                        blockIndex - 1, queryParam.getAfter());
            } else {
                // no previous block exist ,magnify top n
                int limit = (blockIndex + 1) * LuceneParam.BLOCK_SIZE;
                // A limit above BLOCK_SIZE also makes constructPageData count positions from 0 and
                // stops buildIndexOnRegion from caching the result.
                queryParam.setLimit(limit);
                LogUtil.getCoreLog().warn(
                        "No previous block,page={},magnify the topN from {} to {}.",
                        queryParam.getPageNo(), LuceneParam.BLOCK_SIZE, limit, queryParam.getQuery());
            }
        }
    }

    /**
     * Build the index for a block on the server and collect the results back, also cache the index
     * matrix.
     *
     * @param queryParam
     * @param blockIndex
     * @return The TopEntriesCollector, if exception occured, return null
     */
    @RemoteMethod
    public TopEntriesCollector buildIndexOnServer(LuceneParam queryParam, int blockIndex) {
        // Runs on a server: fans the block build out to every data member of the region, merges
        // their hits and caches the resulting index matrix. Returns null when any member failed.
        LogUtil.getCoreLog().debug("-------------- Start build block:{} onServer------------------", new Object[] {blockIndex});
        String path = queryParam.getPath();
        // Must come before the collector and the region call, because both receive this same
        // queryParam and need its adjusted after and limit.
        adjustParam(path, queryParam, blockIndex);
        long startTime = System.currentTimeMillis();
        TopEntriesFunctionCollector collector = new TopEntriesFunctionCollector(queryParam, blockIndex);
        // The proxy turns the chained builder calls into a remote function call against this bean.
        IRemoteService<LuceneIndexMatrixService> srv =  IBiz.remote(this);
        long regionTime = System.currentTimeMillis();
        // Runs buildIndexOnRegion on the members that hold the region's data. The collector merges
        // their returned collectors into one result.
        TopEntriesCollector aggregateResults = srv.withResultCollector(collector).setHasResults(false).onRegion(path).buildIndexOnRegion(queryParam, blockIndex);
        long endTime = System.currentTimeMillis();

        LogUtil.getCoreLog().debug(
                "BuildIndexOnRegion finished. onRegion cost:{} ,reduce cost:{},totalSize:{}, totalHits:{}",
                regionTime - startTime, endTime - regionTime,
                aggregateResults != null ? aggregateResults.size() : -1,
                aggregateResults != null ? aggregateResults.totalHits : -1);
        // A failure on any member is flagged in the collector. Its exception is forwarded through
        // the current function's result sender, and nothing is cached.
        if (collector.isExcptionOccured() || aggregateResults == null) {
            ADFServiceContext
            .getFunctionContext().getResultSender()
            .sendException(collector.getIndexException());
            return null;
        }
        // Also leaves queryParam's after at the max of the last cached block, with usePrevMax set,
        // which getOneBlock then carries into the next block.
        createIndexMatrix(aggregateResults, queryParam, blockIndex);
        return aggregateResults;
    }

    /**
     * Visit the index on blocks.
     *
     *
     * @param queryParam
     * @return
     */
    public TopEntriesCollector queryWithCache(LuceneParam queryParam, IndexMatrixBlock block) {
        // Re-reads a block whose index matrix is already cached. block.getIndexes() becomes the
        // function filter, which visitIndexOnRegion reads back as its Set of BlockIndex.
        // getOneBlock treats an IndexCacheExpireException raised on this path as a cache miss and
        // rebuilds the block.
        TopEntriesFunctionCollector collector = new TopEntriesFunctionCollector(queryParam);
        IRemoteService<LuceneIndexMatrixService> srv =  IBiz.remote(this);
        long costBefore = LogUtil.cost();
        TopEntriesCollector aggregateResults = srv.withResultCollector(collector).setHasResults(false).onRegion(queryParam.getPath(), block.getIndexes())
                .visitIndexOnRegion(queryParam, block.getBlockIndex());
        LogUtil.getCoreLog().debug("Query with cache done.onRegion invoke cost:{} ,merge cost:{},totalSize:{}, totalHits:{}",costBefore,LogUtil.cost(),
                aggregateResults != null ? aggregateResults.size()
                        : -1,
                        aggregateResults != null ? aggregateResults.totalHits : -1);
        return aggregateResults;
    }

    /**
     * Copies the part of one block's merged entries that falls inside the requested page. offset =
     * startPos - blockStartPos + fetchedSize. Example: startPos 190, pageSize 20 and a block
     * starting at 100 give offset 90, copying entries 90..99 when the block holds 100. For the
     * next block starting at 200 with fetchedSize 10, offset is 190-200+10 = 0 and the last 10 are
     * copied.
     */
    private ServerPageResults constructPageData(TopEntriesCollector mergeCollector,
            LuceneParam param, int blockIndex, int fetchedSize) {
        // construct user page data and return
        ServerPageResults result = new ServerPageResults();
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(param.getPath());
        result.setPaths(paths);
        // The total hit count is set even when the block yields no entries, so an empty page still
        // reports the total.
        result.setTotalCount(mergeCollector.totalHits);

        List<TopEntry> entries = mergeCollector.getEntries();
        if (entries.size() == 0) {
            // if no result
            return result;
        }
        int pageSize = param.getPageSize();
        int startPos = param.getStartPos();
        int blockStartPos = LuceneParam.getBlockStartPos(blockIndex);
        // Only the first block of a page can carry a limit above BLOCK_SIZE, because the page
        // loops reset it to BLOCK_SIZE after the first block. Such a result starts at overall
        // position 0.
        if (param.getLimit() > LuceneParam.BLOCK_SIZE) {
            // if first page, user query limit is bigger than one block ,take the start position
            blockStartPos = 0;
        }
        int offset = startPos - blockStartPos + fetchedSize;
        // A negative offset means this block's entries start after the requested position; the
        // page is returned with only its total count.
        if (offset < 0) {
            LogUtil.getCoreLog().error("startPos:{} , blockStartPos:{} ,offset:{}", startPos,blockStartPos,offset);
            return result;
        }
        // Stops when the page is full (pageSize minus rows already taken from earlier blocks),
        // when one block's worth has been copied, or when the entries run out.
        for (int i = 0; i < pageSize - fetchedSize && i < LuceneParam.BLOCK_SIZE; i++) {
            int index = offset + i;
            if (index >= entries.size()) {
                break;
            }
            TopEntry entry = entries.get(index++);
            String key = String.valueOf(entry.getKey());
            Object[] sortValues = entry.getSortValue();
            // Each key is sent with its sort values converted to strings, in the same order as the
            // entries.
            result.addKey(key, AdfLuceneHelper.convertSortValueToString(sortValues));
        }
        return result;
    }

    /**
     * Join version of the page builder. Each row is an array of TopEntry, one per joined path, and
     * it uses the same offset arithmetic as the single-query version. The total count is always 0
     * here, because join results carry no hit total.
     */
    private ServerPageResults constructPageData(JoinResults jr, LuceneParam param, int blockIndex, int fetchedSize) {
        // construct user page data and return
        ServerPageResults result = new ServerPageResults();
        ArrayList<String> paths = new ArrayList<String>();
        // Path order matches the entry order inside every row, so index k of keys and sortValues
        // belongs to path k.
        for (String path : jr.getPath()) {
            paths.add(path);
        }
        result.setPaths(paths);
        result.setTotalCount(0);

        List<TopEntry[]> entries = jr.getEntries();
        if (entries.size() == 0) {
            // if no result
            return result;
        }
        int pageSize = param.getPageSize();
        int startPos = param.getStartPos();
        int blockStartPos = LuceneParam.getBlockStartPos(blockIndex);
        if (param.getLimit() > LuceneParam.BLOCK_SIZE) {
            // if first page, user query limit is bigger than one block ,take the start position
            blockStartPos = 0;
        }
        int offset = startPos - blockStartPos + fetchedSize;
        if (offset < 0) {
            LogUtil.getCoreLog().error("startPos:{} , blockStartPos:{} ,offset:{}", startPos,blockStartPos,offset);
            return result;
        }
        for (int i = 0; i < pageSize - fetchedSize && i < LuceneParam.BLOCK_SIZE; i++) {
            int index = offset + i;
            if (index >= entries.size()) {
                break;
            }
            TopEntry[] entry = entries.get(index++);
            String[] keys = new String[entry.length];
            Object[] sortValues = new Object[entry.length];
            // Builds parallel arrays of keys and string sort values for one joined row.
            for (int k = 0; k < entry.length; k++) {
                TopEntry top = entry[k];
                String key = String.valueOf(top.getKey());
                keys[k] = key;
                sortValues[k] = AdfLuceneHelper.convertSortValueToString(top.getSortValue());
            }
            result.addKey(keys, sortValues);
        }
        return result;
    }

    /**
     * Evaluate the count for the query condition
     * @param simple
     * @return
     */
    @RemoteMethod
    public long count(SimpleLuceneParam simple) {
        // Runs as a region function. It parses the query with its filters and adds up repo.count
        // over every local repository of the data set. On a parse error, a null query or an
        // IOException, it sends the exception through the result sender and still returns the
        // count reached so far, which is 0 in the first two cases.
        LuceneParam param = new LuceneParam(simple);
        long count = 0L;
        RegionFunctionContext ctx = (RegionFunctionContext) ADFServiceContext.getFunctionContext();
        Region region = ctx.getDataSet();
        ResultSender resultSender = ADFServiceContext.getFunctionContext().getResultSender();
        String path = param.getPath();
        // The filter query is built from the parameter's path, falling back to the data set's own
        // path when that is empty.
        if (StringUtils.isEmpty(path)) {
            path = region.getFullPath();
        }
        List<Query> filters = LuceneQueryProvider.buildQueryFilters(path, param);
        Query query = null;
        try {
            query = LuceneQueryProvider.getQuery(param.getQuery(), param.getFilter(), filters);
        } catch (QueryNodeException e) {
            IndexSearchException ex = new IndexSearchException(
                    "MemberId:" + ADFConfigHelper.getMemberName() + ",query:" + param.getQuery()
                    + " Filter:" + param.getFilter() + " cause:" + e.getMessage());
            LogUtil.getCoreLog().error(e);
            resultSender.sendException(ex);
            return count;
        }
        if (query == null) {
            resultSender.sendException(new IllegalArgumentException("Parse query error"));
            return count;
        }

        LogUtil.getCoreLog().debug("Executing lucene query: {}, on region {}", "*:*",
                region.getFullPath());
        try {
            // Repositories are looked up by the data set's full path, not the parameter's path.
            Collection<IIndexRepository> repositories = indexer.getRepositories(ctx.getDataSet()
                    .getFullPath());

            for (IIndexRepository repo : repositories) {
                long repoStart = System.currentTimeMillis();

                count += repo.count(query);

                long repoEnd = System.currentTimeMillis();
                LogUtil.getCoreLog().debug("Executing count on repo:{}, cost:{} count:{}",repo.getBucketId(),repoEnd - repoStart,count);
            }
        } catch (IOException e) {
            LogUtil.getCoreLog().error("", e);
            resultSender.sendException(e);
            return count;
        }
        return count;
    }

    /**
     * Clear the cache on given the region path, also on all servers
     * @param path
     */
    public void clearCache(String path) {
        // Only the path is set. onServer(path) picks a server for that path, which then clears the
        // index matrix and tells every member to clear its local results.
        LuceneParam param = new LuceneParam();
        param.setPath(path);
        IBiz.remote(this).onServer(path).clearCacheOnServer(param);
    }

    /**
     * Clear the cache on the server.
     *
     * @param queryParam
     *            The param passed by client
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public void clearCacheOnServer(SimpleLuceneParam queryParam) {
        // Removes every key of the index region, so the cached matrices of all paths are dropped,
        // not only those of the given path.
        Region r = LuceneIndexMatrixHelper.getIndexRegion();
        r.removeAll(r.keySet());
        // Local result caches live on each member, so they are cleared through a broadcast after
        // the shared index region.
        IBiz.remote(this).onMembers().clearLocalCacheOnMembers(queryParam);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void clearLocalCacheOnMembers(SimpleLuceneParam queryParam) {
        // Empties this member's whole result region, whatever path the parameter names.
        Region r = LuceneIndexMatrixHelper.getResultRegion();
        r.removeAll(r.keySet());
    }


    /**
     * Visit index data on each region and get the results
     *
     * @param param
     *            Lucene param
     * @param blockIndex
     *            The block index.
     * @return Null if there is exception occured.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    public TopEntriesCollector visitIndexOnRegion(LuceneParam param, int blockIndex) {
        // Start of the timing that is reported to LuceneStatistics when indexMonitor is on.
        final long start = NanoTimer.getTime();
        RegionFunctionContext ctx = (RegionFunctionContext) ADFServiceContext.getFunctionContext();
        Region region = ctx.getDataSet();
        String path = region.getFullPath();
        ResultSender resultSender = ADFServiceContext.getFunctionContext().getResultSender();
        if (param == null) {
            resultSender.sendException(new IllegalArgumentException("Missing lucene param"));
            return null;
        }
        LogUtil.getCoreLog().debug(
                "-------------- Start visitIndexOnRegion block:{} pageNo:{} pageSize:{} ----------------",
                new Object[] { blockIndex, param.getPageNo(), param.getPageSize() });
        // The filter is the block's index set passed by queryWithCache. Only the first element is
        // used, and its hit count is the number of entries this member contributed to the block
        // when the matrix was built.
        Set<BlockIndex> blockIndexes = (Set<BlockIndex>) ctx.getFilter();

        if (blockIndexes == null || blockIndexes.isEmpty()) {
            resultSender.sendException(new IllegalArgumentException("No filter"));
            return null;
        }
        BlockIndex idx = blockIndexes.iterator().next();
        LogUtil.getCoreLog().debug("Visit cached index, fiters:{},blockIndex:{}", blockIndexes,
                blockIndex);
        TopEntriesCollector pageData = new TopEntriesCollector();

        // Results cached by buildIndexOnRegion on this member for the same block; when they are
        // missing, the block is queried again from the index.
        TopEntriesCollector cachedCollector = LuceneIndexMatrixHelper.getCachedResult(param, blockIndex);
        LogUtil.getCoreLog().debug(
                "Check cachedResult with index={}. Exist cached local results?{} [min:{},max:{},totalHits:{}]",
                blockIndex, (cachedCollector != null),
                LuceneIndexMatrixHelper.getMin(cachedCollector),
                LuceneIndexMatrixHelper.getMax(cachedCollector),
                cachedCollector != null ? cachedCollector.totalHits : -1);

        // if there is no cached local result, query again
        if (cachedCollector == null) {
            // The resume point is chosen in order: the parameter's after, then the cached block's
            // min, then, on later pages, the previous block's max with usePrevMax set.
            SortAfter after = (SortAfter) param.getAfter();
            if (after == null) {
                // query the cached index
                IndexMatrixBlock block = LuceneIndexMatrixHelper.getCachedIndexMatrix(param.getPath(),
                        param, blockIndex);
                after = block != null ? block.getMin() : null;
                LogUtil.getCoreLog().debug("After is null,query using block.after : {}", after);
            }
            if (param.getPageNo() > LuceneParam.FIRST_PAGE && after == null) {
                // get from previous blockIndex
                IndexMatrixBlock prevBlock = LuceneIndexMatrixHelper.getPrevBlock(path, param,
                        blockIndex);
                if (prevBlock != null) {
                    after = prevBlock.getMax();
                    param.setUsePrevMax(true);// need juge first item was same as the after
                    LogUtil.getCoreLog().debug("Not the first page,query using prevBlock.after : {}",
                            after);
                }
            }
            try {
                // With a null after the query fetches exactly the expected hit count. Any non-null
                // after makes queryOnBuckets use BLOCK_SIZE instead.
                cachedCollector = queryOnBuckets(path, idx.getHitCount(), param, after);
            } catch (IOException e) {
                resultSender.sendException(e);
                return null;
            }
        }
        // queryOnBuckets returns null after sending a parse error. Reaching here without results
        // raises IndexCacheExpireException, which getOneBlock turns into a rebuild.
        if (cachedCollector == null) {
            throw new IndexCacheExpireException( "Index or result expire.");
        }
        pageData.totalHits = cachedCollector.totalHits;
        // A hit count of 0 means this member had no entries in the block, so its cached result is
        // invalidated.
        if (idx.getHitCount() == 0) {
            LuceneIndexMatrixHelper.invalidResultCache(param, blockIndex);
            LogUtil.getCoreLog().debug("Remove local result because no item exist in current block.");
        } else if (cachedCollector.size() > idx.getHitCount()) {
            // cut from cached result
            int oldSize = cachedCollector.size();
            // Keeps only the first hitCount entries so this member returns just what fell inside
            // the block. The trimmed list is re-cached so the next visit needs no trimming.
            ArrayList<TopEntry> list = new ArrayList<TopEntry>();
            list.addAll(cachedCollector.getEntries().subList(0, idx.getHitCount()));
            cachedCollector.setEntries(list);
            LuceneIndexMatrixHelper.cacheResult(param, cachedCollector, blockIndex);// re-cache result
            LogUtil.getCoreLog().debug("Cut the unmatched record.From {} to {}", oldSize, cachedCollector.size());
        }
        // get results for page
        int endPos = param.getEndPos();
        int blockStartPos = LuceneParam.getBlockStartPos(blockIndex);
        // Entries from the block's start up to the page end. Example: endPos 170 and a block
        // starting at 100 take up to 70 entries.
        int fetchSize = endPos - blockStartPos;
        for (int i = 0; i < fetchSize && i < cachedCollector.size(); i++) {
            TopEntry entry = cachedCollector.getEntries().get(i);
            pageData.collect(entry);
        }
        LogUtil.getCoreLog().debug("Fetch {} entries from local cache. From:{}-{},cachedSize:{}",
                fetchSize, param.getStartPos(), endPos, cachedCollector.size());

        // lucene statistics.
        final long end = NanoTimer.getTime();
        // Statistics are recorded only when enabled and when an MBean exists for this path.
        if (indexMonitor) {
            LuceneStatistics statistics = MBeanUtil.getLuceneIndexerStatistics(path);
            if (statistics != null) {
                statistics.endRead(start, end);
            }
        }

        return pageData;
    }

    /**
     * Build the index on the current region and return the results for the block. The block index
     * is passed to target it to current block range.
     *
     * @param param
     *            Lucene param
     * @param blockIndex
     *            The block index.
     * @return Null if there is exception occured.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    public TopEntriesCollector buildIndexOnRegion(LuceneParam param, int blockIndex) {
        // Region-side half of buildIndexOnServer: queries this member's buckets with the
        // parameter's limit and after, caches the merged hits locally and returns them for the
        // server-side merge.
        LogUtil.startTimer();
        LogUtil.getCoreLog().debug("-------------- Start build block:{} onRegion ------------------");
        RegionFunctionContext ctx = (RegionFunctionContext) ADFServiceContext.getFunctionContext();
        Region region = ctx.getDataSet();
        String path = region.getFullPath();
        ResultSender resultSender = ADFServiceContext.getFunctionContext().getResultSender();
        if (param == null) {
            resultSender.sendException(new IllegalArgumentException("Missing lucene param"));
            return null;
        }
        SortAfter after = (SortAfter) param.getAfter();
        // The limit may already be widened by adjustParam to cover several blocks.
        int resultLimit = param.getLimit();

        LogUtil.cost();
        try {
            TopEntriesCollector mergedResult = queryOnBuckets(path, resultLimit, param, after);
            // Only results that fit in one block are cached, because visitIndexOnRegion treats the
            // cached list as exactly one block's entries.
            if(mergedResult != null && resultLimit <= LuceneParam.BLOCK_SIZE){
                // only cache results that fit in one block
                LuceneIndexMatrixHelper.cacheResult(param, mergedResult, blockIndex);
                LogUtil.getCoreLog().debug("Cache the result in local, blockIndex:{},cacheSize:{}", blockIndex,mergedResult.size());
            }
            return mergedResult;
        } catch (IOException e) {
            LogUtil.getCoreLog().error("", e);
            resultSender.sendException(e);
            return null;
        }
    }

    /**
     * query on buckets and merges the results
     * @param path
     * @param topN
     * @param param
     * @param after
     * @return
     * @throws IOException
     */
    private TopEntriesCollector queryOnBuckets(String path, int topN, LuceneParam param, SortAfter after) throws IOException{
        // Any resume point limits the fetch to one block, whatever topN the caller passed.
        if(after != null){
            topN = LuceneParam.BLOCK_SIZE;
        }
        RegionFunctionContext ctx = (RegionFunctionContext) ADFServiceContext.getFunctionContext();
        ResultSender resultSender = ADFServiceContext.getFunctionContext().getResultSender();


        // Filters, sort and query are built per call from the parameter. A parse failure is sent
        // through the result sender and yields null instead of an exception.
        List<Query> filters = LuceneQueryProvider.buildQueryFilters(path, param);
        Sort sort = LuceneQueryProvider.buildQuerySort(path, param);
        Query query = null;
        try {
            query = LuceneQueryProvider.getQuery(param.getQuery(), param.getFilter(), filters);
        } catch (QueryNodeException e) {
            IndexSearchException ex = new IndexSearchException(
                    "MemberId:" + ADFConfigHelper.getMemberName() + ",query:" + param.getQuery()
                            + " Filter:" + param.getFilter() + " cause:" + e.getMessage());
            LogUtil.getCoreLog().error(e);
            resultSender.sendException(ex);
            return null;
        }
        if (query == null) {
            resultSender.sendException(new IllegalArgumentException("Parse query error fro:"+param.getQuery()+" "+param.getFilter()));
            return null;
        }
        // One extra hit is fetched when the first hit may repeat the previous block's max; the
        // surplus is removed after the merge.
        topN = param.isUsePrevMax() ? topN + 1 : topN;
        // One manager makes a collector per repository and later reduces them into a single list
        // sorted by the query order.
        TopEntriesCollectorManager manager = new TopEntriesCollectorManager(path, topN,
                param.getOrderBys(), -1, false, param.isSpatialOp(), path, param.getSortOrder());
        LogUtil.getCoreLog().debug("Executing lucene query{}: {}, on region {},limit:{},order:{},after:{}",
                after != null ? "After" : "", param.getQuery(), path, topN, param.getOrderBys(), after);

        Collection<TopEntriesCollector> results = new ArrayList<TopEntriesCollector>();
        LogUtil.cost();
        Collection<IIndexRepository> repositories = indexer.getRepositories(ctx.getDataSet()
                .getFullPath());
        StringBuilder bd = new StringBuilder();
        for (IIndexRepository repo : repositories) {
            long repoStart = System.currentTimeMillis();
            // use default collector
            TopEntriesCollector collector = manager.newCollector(repo
                    .toString());
            // queryAfter resumes each repository strictly after the given sort position; without
            // one, the top topN hits are taken from the start.
            if (after != null) {
                repo.queryAfter(after.toFieldDoc(), query, sort, topN, collector);
            } else {
                repo.query(query, sort, topN, collector);
            }

            results.add(collector);

            // Per-bucket timings are collected as "bucketId:ms," for the debug log only.
            long repoCost = System.currentTimeMillis() - repoStart;
            bd.append(repo.getBucketId()).append(":").append(repoCost).append(",");
        }

        long queryCost = LogUtil.cost();
        // The merge keeps the global order across buckets, so entries.get(0) is the overall first
        // hit after the resume point.
        TopEntriesCollector mergedResult = manager.reduce(results);

        // Handles the extra hit added above. If the first merged entry has the same sort values as
        // after, it is the previous block's last row and is removed. Otherwise the surplus is cut
        // from the end once the size exceeds BLOCK_SIZE. Example: with BLOCK_SIZE 100 and topN
        // 101, either case leaves 100 entries. Nothing is removed when the sort value arrays are
        // null or differ in length.
        if (param.isUsePrevMax() && mergedResult != null && mergedResult.size() > 0) {
            //remove first if first is same as the after
            TopEntry first = mergedResult.getEntries().get(0);
            if (first.getSortValue() != null && after.getSortValue() != null
                    && first.getSortValue().length == after.getSortValue().length) {
                int i = 0;
                for (; i < after.getSortValue().length; i++) {
                    Comparable obj1 = (Comparable) after.getSortValue()[i];
                    Comparable obj2 = (Comparable) first.getSortValue()[i];
                    // Two nulls at the same position count as equal. A single null, or any unequal
                    // pair, ends the match.
                    if (obj1 == null && obj2 == null) {
                        continue;
                    }
                    if (obj1 == null || obj2 == null) {
                        break;
                    }
                    if (obj1.compareTo(obj2) != 0) {
                        break;
                    }
                }
                if (i == after.getSortValue().length) {
                    mergedResult.getEntries().remove(0);// delete the first
                    LogUtil.getCoreLog().debug("Remove first item");
                } else if (mergedResult.size() > LuceneParam.BLOCK_SIZE) {
                    mergedResult.getEntries().remove(mergedResult.size() - 1);// delete the last
                    LogUtil.getCoreLog().debug("Merged result size={},Remove last item({})",mergedResult.size(), mergedResult.size() - 1);
                }
            }
        }
        long reduceCost = LogUtil.cost();
        LogUtil.getCoreLog()
        .debug("Query and merged results on buckets,resultSize:{},totalCount:{}, query{} cost:{},reduce cost:{},min:{},max:{},buckets cost:[{}]",
                mergedResult.size(),mergedResult.totalHits,after != null ? "After" : "", queryCost,
                reduceCost, LuceneIndexMatrixHelper.getMin(mergedResult),
                LuceneIndexMatrixHelper.getMax(mergedResult),
                bd.toString());
        return mergedResult;
    }

    /**
     * Create the index matrix on server
     * @param mergedResult
     * @param param
     * @param blockIndex
     */
    private void createIndexMatrix(TopEntriesCollector mergedResult, LuceneParam param, int blockIndex) {
        // Caches each block recorded in the merged collector under its own block index. It moves
        // after to that block's max each time, so after the loop the parameter points just past
        // the last built block.
        for (IndexMatrixBlock block : mergedResult.getBlockColl()) {
            LuceneIndexMatrixHelper.cacheIndex(param, block.getBlockIndex(), block);
            param.setAfter(block.getMax());
            param.setUsePrevMax(true);// need magnify number of top records to get unique results
            if(LogUtil.getCoreLog().isDebugEnabled()){
                LogUtil.getCoreLog()
                .debug("IndexMatrix created. min:{},max:{},blockIndex:{},key:{}", block.getMin(),block.getMax(),block.getBlockIndex(),param.getQuery());
            }
        }

    }

    /**
     * Join queries are used only when the join flag is set and join parts exist; otherwise a
     * single query is paged.
     */
    @RemoteMethod
    public ServerPageResults queryPageOnServer(SimpleLuceneParam queryParam){
        if(queryParam.isWithJoin() && queryParam.getJoinParts() != null) return queryPageOnServerWithJoin(queryParam);
        else return  queryPageWithSingleParam(queryParam);
    }

    /**
     * Join results are always fetched from block 0 up to the page's end block. The shared
     * JoinComponent keeps each side's position and leftover rows from block to block.
     */
    private ServerPageResults queryPageOnServerWithJoin(SimpleLuceneParam simple){
        LuceneParam queryParam = new LuceneParam(simple);
        int startBlockIndex = 0;
        int endBlockIndex = queryParam.getEndBlockIndex();
        ServerPageResults results = new ServerPageResults();
        JoinComponent joinComponent = new JoinComponent();
        for(int i = startBlockIndex;i < endBlockIndex + 1;i ++){
            JoinResults jr = queryWithJoin(queryParam,i,joinComponent);

            // The number of keys already collected is passed as fetchedSize, so each block fills
            // only what the page still lacks.
            ServerPageResults blockResult = constructPageData(jr, queryParam, i, results.getKeys().size());
            // the following blocks are fetched one block at a time
            queryParam.setLimit(LuceneParam.BLOCK_SIZE);
            results.addResult(blockResult);
        }
        return results;

    }

    /**
     * Fetches one more block for each side and merges them by join value. The left side comes from
     * a clone of the query with the join turned off; the right side comes from its join parts and
     * may itself be a join. Each side's JoinComponent is created on the first call, starting at
     * page 1 with BLOCK_SIZE pages, and reused after that. Returns null if cloning fails.
     */
    private JoinResults queryWithJoin(LuceneParam queryParam,int blockIndex,JoinComponent joinComponent) {
        LuceneParam lp = null;
        LuceneParam rp = null;
        JoinResults leftResult = null;
        JoinResults rightResult = null;
        TopEntriesCollector lcollector = null;
        TopEntriesCollector rcollector = null;
        JoinComponent leftComponent = null;
        JoinComponent rightComponent = null;
        try{
            lp = new LuceneParam((SimpleLuceneParam) queryParam.clone());
            lp.setWithJoin(false);
            lp.setJoinParts(null);
            rp = new LuceneParam((SimpleLuceneParam) queryParam.getJoinParts().clone());
            // Splits the join condition into the left side's and the right side's join fields.
            // compareJoinParts matches them up by position.
            String[] joinConditions = LuceneIndexMatrixHelper.constuctJoin(queryParam.getJoinCondition(),lp.getPath(),rp.getPath());
            LuceneIndexMatrixHelper.processSort(lp.getOrderBys(), joinConditions[0], lp.getPath());
            LuceneIndexMatrixHelper.processSort(rp.getOrderBys(), joinConditions[1], rp.getPath());

            // Setup runs only the first time; later calls keep the component's next block index,
            // leftover rows and resume point.
            if(joinComponent.getLeftComponent() == null) {
                leftComponent = new JoinComponent();
                joinComponent.setLeftComponent(leftComponent);
                ArrayList<String> paths = new ArrayList<String>();
                paths.add(lp.getPath());
                leftComponent.setPath(paths);
                lp.setPageNo(1);
                lp.setPageSize(LuceneParam.BLOCK_SIZE);
                leftComponent.setNextBlockIndex(blockIndex);
                leftComponent.setParam(lp);
            } else{
                leftComponent = joinComponent.getLeftComponent();
            }
            leftComponent.setJoinParts(joinConditions[0]);
            // The left block is read at the component's own next block index, not at the caller's
            // blockIndex, and the index then moves forward.
            lcollector = getOneBlock(lp,leftComponent.getNextBlockIndex());
            leftComponent.increaseBlockIndex();
            // An empty or missing block marks the left stream as ended, which stops
            // processJoinParts from waiting on it.
            if(lcollector != null && (lcollector.getEntries() != null) && !lcollector.getEntries().isEmpty()){
                leftResult = new JoinResults(lp.getPath());
                leftResult.addResults(lcollector);
                leftComponent.getList().addAll(leftResult.getEntries());
            } else{
                leftComponent.setListEnd(true);
            }

            if(joinComponent.getRightComponent() == null) {
                rightComponent = new JoinComponent();
                joinComponent.setRightComponent(rightComponent);
                ArrayList<String> paths = new ArrayList<String>();
                paths.add(rp.getPath());
                rightComponent.setPath(paths);
                rp.setPageNo(1);
                rp.setPageSize(LuceneParam.BLOCK_SIZE);
                rightComponent.setNextBlockIndex(blockIndex);
                rightComponent.setParam(rp);
            } else {
                rightComponent = joinComponent.getRightComponent();
            }
            rightComponent.setJoinParts(joinConditions[1]);
            // For a nested join the right side recurses with its own component. The nested
            // component's paths are appended so that the path count matches the number of entries
            // in each row, which compareJoinParts requires.
            if(rp.isWithJoin() && rp.getJoinParts() != null) {
                rightResult = queryWithJoin(rp,rightComponent.getNextBlockIndex(),rightComponent);
                if(rightComponent.getRightComponent() != null) {
                    rightComponent.getPath().addAll(rightComponent.getRightComponent().getPath());
                }
            } else {
                rcollector = getOneBlock(rp,rightComponent.getNextBlockIndex());
                rightResult = new JoinResults(rp.getPath());
                rightResult.addResults(rcollector);
            }
            rightComponent.increaseBlockIndex();
            if(rightResult == null || rightResult.getEntries() == null || rightResult.getEntries().isEmpty()){
                rightComponent.setListEnd(true);
            } else{
                rightComponent.getList().addAll(rightResult.getEntries());
            }

            // Merges whatever both sides have buffered into at most one limit's worth of joined
            // rows.
            return processJoinParts(leftComponent, rightComponent);
        } catch (CloneNotSupportedException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sort-merge join over two streams that are sorted by join value. Each pass takes the next
     * group of rows with equal join values from each side and advances the side whose value is
     * smaller. When the values match, it emits the cross product of the two groups. When the row
     * count reaches the left parameter's limit, the current groups and positions are stored in the
     * components so the next call resumes mid-group.
     */
    private JoinResults processJoinParts(JoinComponent leftComponent,JoinComponent rightComponent) {
        List<String> path = new ArrayList<String>();
        path.addAll(leftComponent.getPath());
        path.addAll(rightComponent.getPath());
        JoinResults result = new JoinResults(path.toArray(new String[0]));
        LinkedList leftList = leftComponent.getList();
        LinkedList rightList = rightComponent.getList();
        List<TopEntry[]> leftTop = leftComponent.getTopList();
        List<TopEntry[]> rightTop = rightComponent.getTopList();
        boolean resumePointSaved = false;
        // Continues while each side has an unfinished group or buffered rows from a stream that
        // has not ended.
        while(((leftTop != null && !leftTop.isEmpty())
                || ((leftList != null)
                && !leftList.isEmpty()
                && !leftComponent.isListEnd()))
                && ((rightTop != null && !rightTop.isEmpty())
                || ((rightList != null)
                && !rightList.isEmpty()
                && !rightComponent.isListEnd()))){
            if((leftTop == null) || leftTop.size() == 0){
                leftTop = getNext(leftComponent);
            }

            if((rightTop == null) || rightTop.size() == 0){
                rightTop = getNext(rightComponent);
            }

            // Orders above 0 mean a saved resume point inside matching groups, so the comparison
            // is skipped and output resumes where it stopped.
            if(leftComponent.getOrder() <= 0 && rightComponent.getOrder() <= 0 &&
                    compareJoinParts(leftTop.get(0),rightTop.get(0),leftComponent,rightComponent) != 0){
                // advance the side with the smaller join value
                if(compareJoinParts(leftTop.get(0),rightTop.get(0),leftComponent,rightComponent) < 0){
                    leftTop = getNext(leftComponent);
                    continue;
                }
                if(compareJoinParts(leftTop.get(0),rightTop.get(0),leftComponent,rightComponent) > 0){
                    rightTop = getNext(rightComponent);
                }
                continue;
            }
            for(int i = leftComponent.getOrder();i < leftTop.size();i ++){
                TopEntry[] leftEntry = leftTop.get(i);
                for(int j = rightComponent.getOrder();j < rightTop.size();j ++){
                    TopEntry[] rightEntry = rightTop.get(j);
                    result.addResults(leftEntry,rightEntry);

                    // Limit hit mid-group: the resume point is the same left row and the next
                    // right row.
                    if(result.size() == leftComponent.getParam().getLimit()){
                        resumePointSaved = true;
                        leftComponent.setTopList(leftTop);
                        leftComponent.setOrder(i);
                        rightComponent.setTopList(rightTop);
                        rightComponent.setOrder(j + 1);
                        break;
                    }
                }
                // Each new left row pairs again with the whole right group, starting from its
                // first row.
                rightComponent.setOrder(0);
                if(result.size() == leftComponent.getParam().getLimit()){
                    if(!resumePointSaved){
                        resumePointSaved = true;
                        leftComponent.setTopList(leftTop);
                        // The inner loop finished exactly at the limit, so the resume point moves
                        // to the next left row.
                        leftComponent.setOrder(i + 1);
                        rightComponent.setTopList(rightTop);
                    }
                    break;
                }
            }
            // Both groups are used up, so the next pass pulls fresh groups with getNext.
            leftTop = null;
            rightTop = null;
            if(result.size() == leftComponent.getParam().getLimit()){
                if(!resumePointSaved){
                    resumePointSaved = true;
                    // The limit was reached at a group boundary: the saved groups are cleared and
                    // the orders reset, so the next call starts with new groups.
                    leftComponent.setTopList(leftTop);
                    leftComponent.setOrder(0);
                    rightComponent.setTopList(rightTop);
                    rightComponent.setOrder(0);
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Removes the next run of rows with equal join values from the component's buffer. Each row is
     * compared with the first row using the component's own join fields. When the buffer runs dry
     * before the run ends, the next block is loaded and grouping goes on, because equal values can
     * span blocks. An empty load marks the stream as ended.
     */
    private List<TopEntry[]> getNext(JoinComponent component) {
        LinkedList<TopEntry[]> list = component.getList();
        List<TopEntry[]> top = new ArrayList<TopEntry[]>();
        TopEntry[] first = null;
        TopEntry[] last = null;
        if(list == null || list.isEmpty()){
            return top;
        }
        first = list.pollFirst();
        top.add(first);
        while(true){
            while((last = list.peekFirst()) != null){
                if(compareJoinParts(first,last,component,component) == 0){
                    top.add(list.pollFirst());
                } else{
                    return top;
                }
            }
            if(component.isListEnd()){
                return top;
            }
            // list drained, load the next block and keep grouping with the same first entry
            JoinResults result = new JoinResults(component.getPath().toArray(new String[0]));
            if(component.getParam().isWithJoin() && component.getParam().getJoinParts() != null){
                // A nested join side loads through queryWithJoin with the component itself as
                // state, so its sub-components keep their positions.
                result 	= queryWithJoin(new LuceneParam(component.getParam()),component.getNextBlockIndex(),component);
            } else{
                TopEntriesCollector collector = getOneBlock(new LuceneParam(component.getParam()),component.getNextBlockIndex());
                result.addResults(collector);
            }
            // The block index moves forward even when the load is empty, so an ended stream is
            // never read at the same block again.
            component.increaseBlockIndex();
            if(result == null || result.size() <= 0){
                component.setListEnd(true);
                return top;
            }
            component.getList().addAll(result.getEntries());
        }
    }

    /**
     * Compares two rows by join value. For each row it walks the path list alongside the chain of
     * join parameters; at the entry whose path matches the current parameter, it pairs that
     * parameter's orderBys fields with the entry's sort values, keyed "path.field". The join
     * fields are then compared in order and the first non-zero result wins. Unequal counts of join
     * fields return 0.
     */
    private int compareJoinParts(TopEntry[] o1,TopEntry[] o2,JoinComponent leftComponent,JoinComponent rightComponent) {
        List<String> leftPath = leftComponent.getPath();
        List<String> rightPath = rightComponent.getPath();
        String leftJoinParts = leftComponent.getJoinParts();
        String rightJoinParts = rightComponent.getJoinParts();
        HashMap<String,Object> lsortPart = new HashMap<String,Object>();
        HashMap<String,Object> rsortPart = new HashMap<String,Object>();
        if((o1 != null) && leftPath != null && (o1.length == leftPath.size())){
            int i = 0;
            TopEntry t = null;
            Object[] sortValue = null;
            SimpleLuceneParam param = leftComponent.getParam();
            for(String path: leftPath){
                t = o1[i ++];
                sortValue = t.getSortValue();
                if(path.equals(param.getPath())){
                    String orderBys = param.getOrderBys();
                    if (!StringUtils.isEmpty(orderBys)) {
                        // Example: orderBys "age desc, name" on path /p maps "/p.age" to
                        // sortValue[0] and "/p.name" to sortValue[1]; the direction word is
                        // dropped.
                        String[] orders = orderBys.trim().split(",");
                        int j = 0;
                        for (String order : orders) {
                            String[] pair = order.trim().split("\\s+");
                            // Guards against an entry that carries fewer sort values than there
                            // are orderBys fields.
                            if(j < sortValue.length)lsortPart.put(path + "." + pair[0], sortValue[j ++]);
                        }
                    }
                    param = param.getJoinParts();
                }
            }
        }
        if((o2 != null) && rightPath != null && (o2.length == rightPath.size())){
            int i = 0;
            TopEntry t = null;
            Object[] sortValue = null;
            SimpleLuceneParam param = rightComponent.getParam();
            for(String path: rightPath){
                t = o2[i ++];
                sortValue = t.getSortValue();
                if(path.equals(param.getPath())){
                    String orderBys = param.getOrderBys();
                    if (!StringUtils.isEmpty(orderBys)) {
                        String[] orders = orderBys.trim().split(",");
                        int j = 0;
                        for (String order : orders) {
                            String[] pair = order.trim().split("\\s+");
                            if(j < sortValue.length)rsortPart.put(path + "." + pair[0], sortValue[j ++]);
                        }
                    }
                    param = param.getJoinParts();
                }
            }
        }
        // A row whose length does not match its path count adds no values, so each of its lookups
        // yields null.
        String[] leftJoins = leftJoinParts.split(",");
        String[] rightJoins = rightJoinParts.split(",");
        if(leftJoins.length == rightJoins.length){
            int i = 0;
            int c = 0;
            Comparator comp = new Comparator(){
                @SuppressWarnings({ "unchecked", "rawtypes" })
                public int compare(Object o1,Object o2){
                    // Nulls sort after all non-null values and equal each other; other values are
                    // compared with their natural Comparable order.
                    if(o1 == null){
                        if(o2 == null){
                            return 0;
                        } else{
                            return 1;
                        }
                    } else{
                        if(o2 == null){
                            return -1;
                        }
                    }
                    Comparable c1 = (Comparable)o1;
                    Comparable c2 = (Comparable)o2;
                    return c1.compareTo(c2);
                }
            };
            while(i < leftJoins.length && c == 0){
                c = comp.compare(lsortPart.get(leftJoins[i]),rsortPart.get(rightJoins[i]));
                i ++;
            }
            return c;
        }
        return 0;
    }

    /**
     * Walks the page's blocks in order, appending the part of each block that the page needs. It
     * stops at the first block that fails to build, so a page may come back partly filled.
     */
    private ServerPageResults queryPageWithSingleParam(SimpleLuceneParam simple){
        LuceneParam queryParam = new LuceneParam(simple);
        int startBlockIndex = queryParam.getStartBlockIndex();
        int endBlockIndex = queryParam.getEndBlockIndex();
        LogUtil.getCoreLog().debug("------------- queryPage started --------------");
        LogUtil.getCoreLog().debug("Query parameter:{}", queryParam);
        LogUtil.getCoreLog().debug("Blocks:[{}-{}]", new Object[] { startBlockIndex, endBlockIndex });

        ServerPageResults results = new ServerPageResults();
        for (int i = startBlockIndex; i < endBlockIndex + 1; i++) {
                TopEntriesCollector collector = getOneBlock(queryParam, i);
                if (collector == null) {
                    break;
                }
                // results.getKeys().size() is the number of rows taken so far, used as fetchedSize
                // to skip what earlier blocks already supplied.
                results.addResult(constructPageData(collector, queryParam, i, results.getKeys().size()));
                // the following blocks are fetched one block at a time
                queryParam.setLimit(LuceneParam.BLOCK_SIZE);
        }
        LogUtil.cost();

        LogUtil.getCoreLog().debug("Build index cost:{} ,totalCount:{}", LogUtil.cost(),
                results.getTotalCount());
        return results;
    }

    /**
     * Entry point: the region path comes from the service context and overrides any path in the
     * parameter. Runs the query directly on a server, otherwise forwards it remotely to a server
     * for that path.
     */
    public ServerPageResults queryPage(LuceneParam queryParam) {
        LogUtil.startTimer();
        String path = (String) ADFServiceContext.getValue(ADFServiceContext.Keys.PATH);
        queryParam.setPath(path);
        if (ADFRuntime.getRuntime().isServerSide()) {
            return queryPageOnServer(queryParam);
        }
        return IBiz.remote(this).onServer(path).queryPageOnServer(queryParam);

    }

    /**
     * Returns one block's merged hits. A cached index matrix block is used unless the parameter
     * disables the cache. The query runs from the block's min without a duplicate check, then the
     * parameter moves to the block's max with usePrevMax set for the next block. An expired cache,
     * or no cached block, leads to a full build through buildIndexOnServer.
     */
    private TopEntriesCollector getOneBlock(LuceneParam queryParam,int blockIndex) {
        String path = queryParam.getPath();
        IndexMatrixBlock block = null;
        if (!queryParam.isWithoutCache()) {
            block = LuceneIndexMatrixHelper.getCachedIndexMatrix(path, queryParam, blockIndex);
        }

        if (block != null) {
            queryParam.setAfter(block.getMin());
            queryParam.setUsePrevMax(false);
            LogUtil.getCoreLog().debug(
                    "Found IndexMatrix,blockIndex:{},min:{},max:{}, filters:{} ",
                    block.getBlockIndex(), block.getMin(), block.getMax(), queryParam.getFilter());
            try {
                TopEntriesCollector blockResult = queryWithCache(queryParam, block);
                queryParam.setAfter(block.getMax());
                queryParam.setUsePrevMax(true);
                return blockResult;

            } catch (IndexCacheExpireException e) {
                LogUtil.getCoreLog().warn("Result cahce expired ,need create again", e);
                // Clearing the block sends control into the build branch below.
                block = null;
            }
        }

        if (block == null) {
            LogUtil.getCoreLog().debug("No index cache for block:{}, buildIndex with after:{}", blockIndex,queryParam.getAfter());
            TopEntriesCollector blockResult = buildIndexOnServer(queryParam, blockIndex);
            return blockResult;
        }

        return null;
    }
}
