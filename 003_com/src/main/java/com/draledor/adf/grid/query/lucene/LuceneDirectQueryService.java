/*
 * Runs Lucene searches and full reads against the data this member holds for a region, inside a
 * function execution. queryForListLocally parses the query with its filters and sort, searches
 * every local index repository of the function's data set, and merges the per-repository
 * collectors into one SimpleTopEntriesCollector with a temporal or simple collector manager.
 * findAllLocally copies the region's entries into a new map, narrowed to the function context's
 * local data when the region is partitioned. Both read the function context from ADFServiceContext
 * and cast it to RegionFunctionContext, so they expect to run as a region function.
 */
package com.draledor.adf.grid.query.lucene;

import com.gemstone.gemfire.cache.EntryDestroyedException;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;
import com.draledor.adf.grid.indexer.lucene.LuceneQueryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.CollectorManager;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.SimpleTopEntriesCollector;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.SimpleTopEntriesCollectorManager;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TemporalTopEntriesCollectorManager;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IndexResultCollector;
import com.draledor.adf.grid.manager.RegionHelper;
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

import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@RemoteService(securityCheckFlag = false)
@Component("_lucene_direct_query_service")
public class LuceneDirectQueryService {
	/**
	 * Source of the index repositories for the data set's full path.
	 */
	@Autowired
	private IIndexerProvider indexer;

	@RemoteMethod
	public SimpleTopEntriesCollector queryForListLocally(final String path,
			final SimpleLuceneParam param) {
		final FunctionContext functionContext = ADFServiceContext.getFunctionContext();
		// A null param is logged and answered with null rather than an exception.
		if (param == null) {
			LogUtil.getCoreLog().error("param is null");
			return null;
		}
		final String queryString = param.getQuery();
		final String filterString = param.getFilter();
		final int limit = param.getLimit();
		final List<Query> filters = LuceneQueryProvider.buildQueryFilters(path, param);
		final Sort sort = LuceneQueryProvider.buildQuerySort(path, param);
		Query query = null;
		try {
			query = LuceneQueryProvider.getQuery(queryString, filterString, filters);
		} catch (final QueryNodeException e) {
			LogUtil.getCoreLog().error("", e);
			// Parse failures become an ADFException carrying the query text; the parser's cause is
			// only logged.
			throw new ADFException("Parse query error for:" + queryString);
		}
		if (query == null) {
			throw new ADFException("Parse query error for:" + queryString);
		}
		// The zero limit check comes after parsing, so a bad query with limit 0 still raises the
		// parse error; with a valid query it returns null.
		if (limit == 0) {
			LogUtil.getCoreLog().error("limit should greater than 0");
			return null;
		}
		LogUtil.getCoreLog().debug("Executing lucene query: {}, on region {}", queryString, path);
		CollectorManager manager;
		// Temporal queries use a dedicated manager; both managers take the path and the whole
		// param.
		if (param.isTemporalOp()) {
			manager = new TemporalTopEntriesCollectorManager(path, param);
		} else {
			manager = new SimpleTopEntriesCollectorManager(path, param);
		}

		final Collection<IndexResultCollector> results = new ArrayList<IndexResultCollector>();

		try {
			final RegionFunctionContext rfc = (RegionFunctionContext) functionContext;
			// Repositories are looked up by the data set's full path, not by the path argument,
			// which only feeds filters, sort, manager and messages.
			final Collection<IIndexRepository> repositories = this.indexer.getRepositories(rfc
					.getDataSet().getFullPath());
			for (final IIndexRepository repo : repositories) {
				final IndexResultCollector collector = manager.newCollector(repo.toString());
				// Every repository query is capped at the same limit.
				repo.query(query, sort, limit, collector, false);
				results.add(collector);
			}

			// The merge also receives the region function context.
			final SimpleTopEntriesCollector mergedResult = (SimpleTopEntriesCollector) manager.reduce(results, rfc);

			return mergedResult;
		} catch (final IOException e) {
			LogUtil.getCoreLog().error("", e);
			// I/O failures are rethrown as an ADFException naming the path; the cause is only
			// logged.
			throw new ADFException("Lucene query error on region:" + path);
		}
	}

	@RemoteMethod
	public Map<Serializable, PdxInstance> findAllLocally(final String path) {
		final FunctionContext functionContext = ADFServiceContext.getFunctionContext();

		// The region is found by path, independently of the function's data set.
		Region<Serializable, PdxInstance> r = RegionHelper.getRegion(path);

		// A missing region gives null, not an empty map.
		if (r == null) {
			LogUtil.getCoreLog().error("get region {} is null", path);
			return null;
		}
		final RegionFunctionContext rfc = (RegionFunctionContext) functionContext;
		// For a partitioned region only the local data for this function context is read, so each
		// member returns just its own share.
		if (PartitionRegionHelper.isPartitionedRegion(r)) {
			r = PartitionRegionHelper.getLocalDataForContext(rfc);
		}

		LogUtil.getCoreLog().debug("Start to find all data from region {}", path);
		final Set<Map.Entry<Serializable, PdxInstance>> entrySet = r.entrySet();
		final Map<Serializable, PdxInstance> entryMap = new HashMap<Serializable, PdxInstance>();
		// count ends up equal to the number of entries copied, leaving out those skipped below.
		long count = 0;
		final Iterator<Map.Entry<Serializable, PdxInstance>> it = entrySet.iterator();
		while (it.hasNext()) {
			try {
				final Map.Entry<Serializable, PdxInstance> entry = it.next();
				final Serializable key = entry.getKey();
				final PdxInstance value = entry.getValue();
				entryMap.put(key, value);
				count++;
			} catch (final EntryDestroyedException e) {
				// entry was destroyed meanwhile; skip it
			}
		}
		LogUtil.getCoreLog().debug("Finish to find all data from region {}, count {}", path, count);

		return entryMap;

	}

}
