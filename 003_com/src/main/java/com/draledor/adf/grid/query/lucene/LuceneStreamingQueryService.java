/*
 * Runs a Lucene query against one member's share of a region as a remotely invoked grid function,
 * and streams the results back through the function's ResultSender. The entry method resolves the
 * region and narrows a partitioned region to local data. It then takes one of three paths: a
 * sorted, limited search when ordering, spatial or temporal options are set; a plain walk of the
 * entries for the match-all query; or otherwise a key lookup per index repository. Each path
 * closes the stream with lastResult on success, or with sendException on a region, parse, limit or
 * I/O failure.
 */
package com.draledor.adf.grid.query.lucene;

import com.gemstone.gemfire.cache.EntryDestroyedException;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;
import com.draledor.adf.grid.indexer.lucene.AdfLuceneHelper;
import com.draledor.adf.grid.indexer.lucene.LuceneQueryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.CollectorManager;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.SimpleTopEntriesCollector;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.SimpleTopEntriesCollectorManager;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TemporalTopEntriesCollectorManager;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IndexResultCollector;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.query.SendResult;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.springframework.stereotype.Component;

@RemoteService(securityCheckFlag = false)
@Component("_lucene_streaming_query_service")
public class LuceneStreamingQueryService {
    /**
     * Precondition: the function must be invoked on a region, because the context is cast to
     * RegionFunctionContext below and any other context fails that cast.
     */
    @RemoteMethod
    public void queryInStreamingLocally(final String path,
                                        final SimpleLuceneParam param) {

        FunctionContext functionContext = ADFServiceContext.getFunctionContext();
        ResultSender<Object> resultSender = functionContext.getResultSender();
        Region<Serializable, PdxInstance> r = RegionHelper.getRegion(path);

        // A missing region is sent back to the caller as an exception result instead of being
        // thrown, so the caller sees the failure in the result stream.
        if (r == null) {
            LogUtil.getCoreLog().error("get region {} is null", path);
            resultSender.sendException(new IllegalArgumentException("get region " + path + " is null"));
            return;
        } else {
            RegionFunctionContext rfc = ((RegionFunctionContext) functionContext);
            // For a partitioned region, r becomes the view of the data this member holds for the
            // function's context. The entry walk and getAll below then read that local data only.
            if (PartitionRegionHelper.isPartitionedRegion(r)) {
                r = PartitionRegionHelper.getLocalDataForContext(rfc);
            }
        }

        String queryString = param.getQuery();
        String filterString = param.getFilter();
        String orderBys = param.getOrderBys();
        boolean isSpatial = param.isSpatialOp();
        boolean isTemporal = param.isTemporalOp();


        // Any order-by, spatial or temporal option forces the sorted path, which also applies the
        // limit. That path works from the region path and the index repositories, not from the
        // narrowed r.
        if ((StringUtils.isNotEmpty(orderBys)) || isSpatial || isTemporal) {
            queryForSortedList(path, functionContext, resultSender, param);
        } else {   // send unsorted list
            // The literal match-all string bypasses Lucene and walks the region entries directly.
            if (queryString.equals("*:*")) {
                findAllLocally(r, functionContext, resultSender);
            } else {
                queryForUnsortedList(r, queryString, filterString, functionContext, resultSender);
            }
        }
    }

    /**
     * Adds spatial and temporal filters to the parsed query and builds the sort. Each local index
     * repository is searched into its own collector, and the manager then merges those collectors
     * into one result, sent as the only result.
     */
    private void queryForSortedList(final String path,
                                    FunctionContext functionContext,
                                    ResultSender<Object> resultSender,
                                    SimpleLuceneParam param) {
        String queryString = param.getQuery();
        String filterString = param.getFilter();
        int limit = param.getLimit();
        String orderBys = param.getOrderBys();
        Query query = null;
        Sort sort = null;
        SortField spatialSortField = null;
        boolean isSpatial = param.isSpatialOp();
        boolean isTemporal = param.isTemporalOp();
        List<Query> filters = new ArrayList<>();
        // A value of -1 means no spatial sort order was given; only the spatial branch overwrites
        // it.
        int sortOrder = -1;
        if (isSpatial) {
            double latitude = param.getLatitude();
            double longitude = param.getLongitude();
            double distance = param.getDistance();
            sortOrder = param.getSortOrder();
            // The distance filter and the distance sort field share the same latitude and
            // longitude, so hits are limited to the radius and ranked from that point.
            Query spatialFilter = LuceneQueryProvider.makeSpatialFilter(latitude, longitude, distance);
            filters.add(spatialFilter);
            spatialSortField = LuceneQueryProvider.makeSpatialSort(latitude, longitude);

        }
        if (isTemporal) {
            long validAt = param.getValidAt();
            long asOf = param.getAsOf();
            long validAtStart = param.getValidAtStart();
            long validAtEnd = param.getValidAtEnd();
            long asOfStart = param.getAsOfStart();
            long asOfEnd = param.getAsOfEnd();
            boolean isPointType = param.isValidAtPointType();
            // Only one temporal filter is added: the point form uses validAt and asOf, and the
            // interval form uses the two start/end ranges.
            if (isPointType) {
                Query pointFilter = LuceneQueryProvider.makeTemporalFilter(validAt, asOf);
                filters.add(pointFilter);
            }
            else{
                Query intervalFilter = LuceneQueryProvider.makeTemporalFilter(validAtStart, validAtEnd, asOfStart, asOfEnd);
                filters.add(intervalFilter);
            }
        }
        try {
            query = LuceneQueryProvider.getQuery(queryString, filterString, filters);
        } catch (QueryNodeException e) {
            LogUtil.getCoreLog().error("", e);
            resultSender.sendException(e);
            return;
        }
        if (query == null) {
            LogUtil.getCoreLog().error("Parse query error");
            resultSender.sendException(new IllegalArgumentException("Parse query error"));
            return;
        }

        // The limit is checked only after the query parses, so a parse error is reported before a
        // zero limit.
        if (limit == 0) {
            LogUtil.getCoreLog().error("limit should greater than 0");
            resultSender.sendException(new IllegalArgumentException("limit should greater than 0"));
            return;
        }

        LogUtil.getCoreLog().debug("Executing lucene query: {}, on region {}", queryString, path);
        if (spatialSortField == null) {
            sort = AdfLuceneHelper.constructSortCriteria(path, orderBys);
        } else {
            // If the spatial sort order is still -1, 0 is passed instead, so -1 never reaches the
            // sort builder.
            sort = AdfLuceneHelper.constructSortCriteria(path, orderBys, spatialSortField, sortOrder == -1 ? 0 : sortOrder);
        }
        CollectorManager manager;
        // Temporal queries merge through the temporal manager and all others through the simple
        // one. The cast after reduce expects a SimpleTopEntriesCollector from either manager.
        if(param.isTemporalOp()) {
            manager = new TemporalTopEntriesCollectorManager(path, param);
        }else{
            manager = new SimpleTopEntriesCollectorManager(path, param);
        }

        Collection<IndexResultCollector> results = new ArrayList<>();
        try {
            RegionFunctionContext rfc = ((RegionFunctionContext) functionContext);
            // Repositories are looked up by the full path of the function's data set, not by the
            // path argument.
            Collection<IIndexRepository> repositories = ADFContext.getBean(IIndexerProvider.class).getRepositories(rfc.getDataSet().getFullPath());
            for (IIndexRepository repo : repositories) {
                final IndexResultCollector collector = manager.newCollector(repo.toString());
                // Each repository search returns at most limit hits into the collector named after
                // that repository.
                repo.query(query, sort, limit, collector, false);
                results.add(collector);
            }
            final SimpleTopEntriesCollector mergedResult = (SimpleTopEntriesCollector) manager.reduce(results, rfc);
            resultSender.lastResult(mergedResult);
            return;
        } catch (IOException e) {
            LogUtil.getCoreLog().error("", e);
            resultSender.sendException(e);
        }

    }

    /**
     * Streams every match without ordering or limit: for each repository, the matching keys are
     * resolved to entries and sent as one batch.
     */
    private void queryForUnsortedList(Region<Serializable, PdxInstance> r,
                                      String queryString,
                                      String filterString,
                                      FunctionContext functionContext,
                                      ResultSender<Object> resultSender) {
        Query query = null;
        // The filter list stays empty, so only the query and filter strings restrict the match.
        List<Query> filters = new ArrayList<>();
        try {
            query = LuceneQueryProvider.getQuery(queryString, filterString, filters);
        } catch (QueryNodeException e) {
            LogUtil.getCoreLog().error("", e);
            resultSender.sendException(e);
            return;
        }
        if (query == null) {
            LogUtil.getCoreLog().error("Parse query error");
            resultSender.sendException(new IllegalArgumentException("Parse query error"));
            return;
        }

        LogUtil.getCoreLog().info("Executing lucene query: {}, on region {}", queryString, r.getFullPath());
        try {

            RegionFunctionContext rfc = ((RegionFunctionContext) functionContext);
            Collection<IIndexRepository> repositories = ADFContext.getBean(IIndexerProvider.class).getRepositories(rfc.getDataSet().getFullPath());
            long count = 0;
            for (IIndexRepository repo : repositories) {
                // One SendResult is sent per repository, holding all of that repository's matching
                // entries. The logged count adds up keys, not entries actually returned by getAll.
                List<String> keys = repo.findAllKeys(query);
                Map<Serializable, PdxInstance> entryMap = r.getAll(keys);
                SendResult sr = new SendResult();
                sr.setData(entryMap);
                resultSender.sendResult(sr);
                count += keys.size();
            }
            // The null last result carries no data and only ends the stream.
            resultSender.lastResult(null);
            LogUtil.getCoreLog().info("Finish to lucene query from region {}, count {}", r.getFullPath(), count);
        } catch (IOException e) {
            LogUtil.getCoreLog().error("", e);
            resultSender.sendException(e);
        }
    }

    /**
     * Streams the whole narrowed region, one single-entry map per SendResult, with no Lucene
     * involvement.
     */
    private void findAllLocally(Region<Serializable, PdxInstance> r, FunctionContext functionContext, ResultSender<Object> resultSender) {
        Set<Map.Entry<Serializable, PdxInstance>> entrySet = r.entrySet();
        // The logged size is read before the walk and can differ from the final count if entries
        // change meanwhile.
        LogUtil.getCoreLog().info("Start to find all data from region {}, size {}", r.getFullPath(), entrySet.size());
        long count = 0;
        for (Iterator<Map.Entry<Serializable, PdxInstance>> it = entrySet.iterator(); it.hasNext(); ) {
            try {
                Map.Entry<Serializable, PdxInstance> entry = it.next();
                Serializable key = entry.getKey();
                PdxInstance value = entry.getValue();
                Map<Serializable, PdxInstance> entryMap = new HashMap<>();
                entryMap.put(key, value);
                SendResult sr = new SendResult();
                sr.setData(entryMap);
                resultSender.sendResult(sr);
                ++count;
            } catch (EntryDestroyedException e) {
                // ignore
            }

        }
        resultSender.lastResult(null);
        LogUtil.getCoreLog().info("Finish to find all data from region {}, count {}", r.getFullPath(), count);
    }
}
