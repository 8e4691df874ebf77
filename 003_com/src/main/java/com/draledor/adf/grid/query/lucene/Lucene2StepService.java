/*
 * Runs a paged Lucene query over a region in two distributed passes. remoteQueryPage sets the
 * limit to pageNo times pageSize and sends step 1 to the region's members through
 * remoteQueryFirstStep. Each member searches its local index repositories and returns only a
 * sparse sample of its merged top hits, each tagged with its gap to the previous sample, and the
 * function collector merges these samples. queryWithSamples picks a first and a last boundary
 * entry from the samples, stores them in the LuceneParam and sends step 2, where members return
 * hits after the first boundary up to the last, plus a start count of hits skipped.
 * constructPageData then cuts the requested page out of the merged step 2 result using that start
 * offset, and the step field on the shared param decides which search body runs, so it is set
 * before each remote call.
 */
package com.draledor.adf.grid.query.lucene;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;
import com.draledor.adf.grid.indexer.lucene.AdfLuceneHelper;
import com.draledor.adf.grid.indexer.lucene.LuceneQueryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.CollectorManager;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.LuceneParam;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.MergePriorityQueue;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.SortValue;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TopEntriesCollector;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TopEntriesCollectorManager;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TopEntriesFunctionCollector;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TopEntry;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IndexResultCollector;
import com.draledor.adf.grid.query.IndexSearchException;
import com.draledor.adf.grid.query.ServerPageResults;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Two step paged query. Step1: Execute the query once on all the buckets, retrieving the docs with interval
 * Gap=100. Step2: Locate the first and last item for the page, and execute another query on the region to get the
 * result between the first item and last item.
 */
@Component("_lucene_2step_service")
@RemoteService(securityCheckFlag = false)
public class Lucene2StepService {
	/**
	 * Supplies the local index repositories for a region full path; both search steps use it on
	 * the executing member.
	 */
	@Autowired
	private IIndexerProvider indexer;

	@RemoteMethod
	public ServerPageResults remoteQueryPage(final SimpleLuceneParam simple) {
		final LuceneParam queryParam = new LuceneParam(simple);
		final String path = (String) ADFServiceContext.getValue(ADFServiceContext.Keys.PATH);
		LogUtil.startTimer();
		// The limit covers every hit up to the end of the requested page, for example page 3 of
		// size 20 gives 60, because a page's position is only known after ranking all hits before
		// it.
		final int limit = queryParam.getPageNo() * queryParam.getPageSize();
		queryParam.setLimit(limit);
		// Step 1 makes luceneSearchFirstStep run its sampling search; the same param object later
		// carries step 2.
		queryParam.setStep(1);

		final TopEntriesFunctionCollector collector = new TopEntriesFunctionCollector(queryParam);
		final IRemoteService<Lucene2StepService> remoteService = IBiz.remote(this);
		LogUtil.getCoreLog().debug("end remoteQueryFirstStep!");
		final long cost1 = LogUtil.cost();
		// The remote method body returns null; the samples reach the caller only through each
		// member's result sender and the function collector passed here.
		final TopEntriesCollector sampleTopEntries = remoteService.setHasResults(false)
				.withResultCollector(collector).onRegion(path).remoteQueryFirstStep(queryParam);

		LogUtil.getCoreLog().debug(
				"Lucene2StepService,execute remoteQueryPage get Samples cost:{} ,merge cost:{},"
						+ "topEntries.size:{}, topEntries.totalHits:{}", cost1, LogUtil.cost(),
				sampleTopEntries != null ? sampleTopEntries.size() : -1,
				sampleTopEntries != null ? sampleTopEntries.totalHits : -1);

		final ServerPageResults spr = this.queryWithSamples(queryParam, path,
				sampleTopEntries);
		return spr;
	}

	public ServerPageResults queryWithSamples(final LuceneParam param, final String path,
			final TopEntriesCollector sampleTopEntries) {
		LogUtil.getCoreLog().debug("begin queryWithSamples with param:{}", param.toString());
		final List<TopEntry> results = sampleTopEntries.getEntries();
		if (results.isEmpty()) {
			return new ServerPageResults();
		}
		// Finds, with the block size 100 that step 1 samples with, the sample the page search
		// should start after; a result of zero or less leaves first null, so step 2 searches each
		// repository from its top.
		final int cachedIndex = AdfLuceneHelper.getFirstSampleIndexByPage(sampleTopEntries,
				param.getPageNo(), param.getPageSize(), 100);
		TopEntry first = null;
		if (cachedIndex > 0) {
			first = results.get(cachedIndex);
		}
		// The last sample is chosen from the limit and serves in step 2 as the cut-off for the
		// merged entries.
		final int lastSample = AdfLuceneHelper.getLastSampleIndexByLimit(sampleTopEntries, param.getLimit());
		final TopEntry last = results.get(lastSample);
		param.setFirst(first);
		param.setLast(last);
		// Step 2 routes members into luceneSearchSecondStep's search body; with any other step
		// value that body is skipped and a null result is sent.
		param.setStep(2);
		final TopEntriesFunctionCollector setp2Collector = new TopEntriesFunctionCollector(param);
		final IRemoteService<Lucene2StepService> remoteService = IBiz.remote(this);
		LogUtil.getCoreLog().debug("end remoteQuerySecondStep!");
		final TopEntriesCollector mergeCollector = remoteService.setHasResults(false)
				.withResultCollector(setp2Collector).onRegion(path).remoteQuerySecondStep(param);
		// mergeCollector.start is passed as the global rank offset of the merged entries, so the
		// page window can be shifted into them.
		final ServerPageResults spr = this.constructPageData(mergeCollector, mergeCollector.start,
				param.getPageNo(), param.getPageSize());
		LogUtil.getCoreLog().debug("end queryWithSamples!");
		return spr;
	}

	@RemoteMethod
	public TopEntriesCollector remoteQueryFirstStep(final LuceneParam param) {
		// Runs on each member through the function service; the real result goes out through the
		// result sender, so the returned null is not the caller's value.
		this.luceneSearchFirstStep(param);
		return null;
	}

	@RemoteMethod
	public TopEntriesCollector remoteQuerySecondStep(final LuceneParam param) {
		// As in the first step, the result travels through the result sender, not the return
		// value.
		this.luceneSearchSecondStep(param);
		return null;
	}

	private void luceneSearchFirstStep(final LuceneParam param) {
		LogUtil.getCoreLog().debug("begin luceneSearchFirstStep with param:{}", param.toString());
		// The data set of this execution's function context is the region whose local repositories
		// are searched.
		final RegionFunctionContext ctx = (RegionFunctionContext) ADFServiceContext
				.getFunctionContext();
		final Region region = ctx.getDataSet();
		final ResultSender resultSender = ADFServiceContext.getFunctionContext().getResultSender();

		// An empty path in the param falls back to the region's full path for building filters and
		// sort.
		String path = param.getPath();
		if (StringUtils.isEmpty(path)) {
			path = region.getFullPath();
		}
		final List<Query> filters = LuceneQueryProvider.buildQueryFilters(path, param);
		final Sort sort = LuceneQueryProvider.buildQuerySort(path, param);
		Query query = null;
		try {
			query = LuceneQueryProvider.getQuery(param.getQuery(), param.getFilter(), filters);
		} catch (final QueryNodeException e) {
			// Parse failures are sent back through the result sender instead of being thrown, with
			// this member's name in the message.
			final IndexSearchException ex = new IndexSearchException("MemberId:"
					+ ADFConfigHelper.getMemberName() + ",query:" + param.getQuery() + " Filter:"
					+ param.getFilter() + " cause:" + e.getMessage());
			LogUtil.getCoreLog().error(e);
			resultSender.sendException(ex);
			return;
		}
		// A parser returning null is reported the same way, as an IllegalArgumentException.
		if (query == null) {
			resultSender.sendException(new IllegalArgumentException("Parse query error fro:"
					+ param.getQuery() + " " + param.getFilter()));
			return;
		}

		LogUtil.getCoreLog().debug("Executing lucene query: {}, on region {}", param.getQuery(),
				region.getFullPath());

		final int resultLimit = param.getLimit();

		final CollectorManager manager = new TopEntriesCollectorManager(region.getFullPath(),
				resultLimit, param.getOrderBys(), 0, false, param.isSpatialOp(),
				region.getFullPath(), param.getSortOrder());

		final Collection<IndexResultCollector> results = new ArrayList<IndexResultCollector>();
		TopEntriesCollector selectedResult = null;
		// Only step 1 runs the search; with any other step value this method sends nothing.
		if (param.getStep() == 1) {
			try {

				final Collection<IIndexRepository> repositories = this.indexer.getRepositories(ctx
						.getDataSet().getFullPath());
				for (final IIndexRepository repo : repositories) {
					final IndexResultCollector collector = manager.newCollector(repo.toString());
					LogUtil.getCoreLog().debug("Executing search on repo: " + repo.toString());
					repo.query(query, sort, resultLimit, collector);
					results.add(collector);
				}
				final TopEntriesCollector mergedResult = (TopEntriesCollector) manager.reduce(results);
				// Sample holder for this member; it receives only the sampled entries, while
				// totalHits below still reports the full merged count.
				selectedResult = new TopEntriesCollector("", resultLimit);

				if (mergedResult != null && mergedResult.size() > 0) {
					// keep the first entry, every block-th entry and the last one as samples,
					// each with its distance to the previous sample
					TopEntry[] docs = mergedResult.getEntries()
							.toArray(new TopEntry[mergedResult.size()]);
					int length = docs.length;

					int row = 0;
					int block = 100;

					// The first ranked hit always becomes a sample with gap 1 when the merged list
					// is not empty.
					TopEntry t = docs[0];
					t.setGap(1);
					selectedResult.collect(t);

					if (docs.length > 1) {
						while (true) {

							// The loop stops once row reaches the last index, so when the last
							// index is a multiple of 100 the final entry is not collected twice.
							if (row >= length - 1) {
								break;
							}
							row += block;
							if (row < length) {
								t = docs[row];
								t.setGap(block);
								selectedResult.collect(t);
							} else {
								// When the next block step overshoots, the final entry closes the
								// sample list with its distance from the previous sample at row
								// minus block.
								t = (docs[length - 1]);
								// With 250 hits, samples fall at 0, 100 and 200 with gaps 1, 100,
								// 100; row then becomes 300 and docs[249] gets 250 - 300 + 100 - 1
								// = 49, which is 249 - 200; with 2 hits docs[1] gets 2 - 100 + 100
								// - 1 = 1.
								t.setGap(length - row + block - 1);
								selectedResult.collect(t);
							}

						}
					}

				}

				selectedResult.totalHits = mergedResult.totalHits;
				LogUtil.getCoreLog().debug("end luceneSearchFirstStep!");
				resultSender.lastResult(selectedResult);
			} catch (final IOException e) {
				LogUtil.getCoreLog().error("", e);
				// Repository I/O errors reach the caller through the result sender, like parse
				// errors.
				resultSender.sendException(e);
				return;
			}

		}

	}

	private void luceneSearchSecondStep(final LuceneParam param) {
		LogUtil.getCoreLog().debug("begin luceneSearchSecondStep with param:{}", param.toString());
		final RegionFunctionContext ctx = (RegionFunctionContext) ADFServiceContext
				.getFunctionContext();
		final Region region = ctx.getDataSet();
		final ResultSender resultSender = ADFServiceContext.getFunctionContext().getResultSender();
		Query query = null;

		Sort sort = null;

		SortField spatialSortField = null;
		final boolean isSpatial = param.isSpatialOp();
		final boolean isTemporal = param.isTemporalOp();
		// Unlike step 1, the filters here are assembled directly from the param's spatial and
		// temporal settings.
		final List<Query> filters = new ArrayList<Query>();

		int sortOrder = -1;
		if (isSpatial) {
			final double latitude = param.getLatitude();
			final double longitude = param.getLongitude();
			final double distance = param.getDistance();
			sortOrder = param.getSortOrder();
			final Query spatialFilter = LuceneQueryProvider.makeSpatialFilter(latitude, longitude,
					distance);
			filters.add(spatialFilter);
			// The spatial sort field is kept so that the sort built below includes it.
			spatialSortField = LuceneQueryProvider.makeSpatialSort(latitude, longitude);
		}
		if (isTemporal) {
			final long validAt = param.getValidAt();
			final long asOf = param.getAsOf();
			final long validAtStart = param.getValidAtStart();
			final long validAtEnd = param.getValidAtEnd();
			final long asOfStart = param.getAsOfStart();
			final long asOfEnd = param.getAsOfEnd();
			final boolean isPointType = param.isValidAtPointType();
			// The point type uses the single validAt and asOf values; otherwise the interval
			// bounds are used.
			if (isPointType) {
				final Query pointFilter = LuceneQueryProvider.makeTemporalFilter(validAt, asOf);
				filters.add(pointFilter);
			} else {
				final Query intervalFilter = LuceneQueryProvider.makeTemporalFilter(validAtStart,
						validAtEnd, asOfStart, asOfEnd);
				filters.add(intervalFilter);
			}
		}
		try {
			query = LuceneQueryProvider.getQuery(param.getQuery(), param.getFilter(), filters);
		} catch (final QueryNodeException e) {
			final IndexSearchException ex = new IndexSearchException("MemberId:"
					+ ADFConfigHelper.getMemberName() + ",query:" + param.getQuery() + " Filter:"
					+ param.getFilter() + " cause:" + e.getMessage());
			LogUtil.getCoreLog().error(e);
			resultSender.sendException(ex);
			return;
		}
		if (query == null) {
			resultSender.sendException(new IllegalArgumentException("Parse query error fro:"
					+ param.getQuery() + " " + param.getFilter()));
			return;
		}

		LogUtil.getCoreLog().debug("Executing lucene query: {}, on region {}", param.getQuery(),
				region.getFullPath());

		final int resultLimit = param.getLimit();

		final CollectorManager manager = new TopEntriesCollectorManager(region.getFullPath(),
				resultLimit, param.getOrderBys(), 0, false, param.isSpatialOp(),
				region.getFullPath(), param.getSortOrder());

		final Collection<IndexResultCollector> results = new ArrayList<IndexResultCollector>();
		TopEntriesCollector mergedResult = null;
		if (param.getStep() == 2) {
			try {
				if (spatialSortField == null) {
					sort = AdfLuceneHelper.constructSortCriteria(param.getPath(),
							param.getOrderBys());
				} else {
					// A sortOrder still at -1 is passed as 0.
					sort = AdfLuceneHelper.constructSortCriteria(param.getPath(),
							param.getOrderBys(), spatialSortField,
							sortOrder == -1 ? 0 : sortOrder);
				}

				final Collection<IIndexRepository> repositories = this.indexer.getRepositories(ctx
						.getDataSet().getFullPath());
				final TopEntry first = param.getFirst();
				final TopEntry last = param.getLast();
				for (final IIndexRepository repo : repositories) {
					// Matches are counted first, and a repository with none adds no collector at
					// all.
					final int total = repo.count(query);
					int start = 0;
					if (total == 0) {
						continue;
					}
					IndexResultCollector collector = manager.newCollector(repo.toString());
					LogUtil.getCoreLog().debug(
							"Executing search on repo:{} with total count {} .", repo.toString(),
							total);
					// Without a first boundary the page lies in the first sample block, so the top
					// resultLimit hits are taken and no start is recorded for this collector.
					if (first == null) {
						repo.query(query, sort, resultLimit, collector);
						results.add(collector);
						continue;
					}

					// Fetches every hit after the first boundary, using total as the limit, so the
					// number of hits not after it can be derived.
					repo.queryAfter(AdfLuceneHelper.toFieldDoc(first.getSortValue()), query, sort,
							total, collector);
					if (collector.size() > 0) {
						// start counts this repository's hits ranked at or before the boundary;
						// total 500 with 380 hits after it gives start 120.
						start = total - collector.size();
						// The collector is swapped for one capped at resultLimit only after start
						// is known, keeping this repository's contribution bounded.
						if (collector.size() > resultLimit) {
							collector = manager.newCollector(repo.toString());
							repo.queryAfter(AdfLuceneHelper.toFieldDoc(first.getSortValue()),
									query, sort, resultLimit, collector);
						}
					} else {
						// No hits after the boundary means all of this repository's hits come
						// before the page.
						start = total;
					}
					final TopEntriesCollector c = (TopEntriesCollector) collector;
					c.start = start;
					results.add(collector);
				}
				final TopEntriesCollector cachedResults = (TopEntriesCollector) manager
						.reduce(results);
				// Fresh collector with the same name and limit that receives the merged entries up
				// to the last sample.
				mergedResult = new TopEntriesCollector(cachedResults.getName(), resultLimit);
				final SortValue[] arr = AdfLuceneHelper.constructQueueSortCriteria(param.getPath(),
						param.getOrderBys(), param.isSpatialOp(), sortOrder);
				final MergePriorityQueue queue = new MergePriorityQueue(arr, resultLimit);
				// collect entries up to the last sample of the page
				for (final TopEntry ds : cachedResults.getEntries()) {
					// Entries are taken in merged order until the first one the queue compares as
					// lessThan the last sample; after that none is kept.
					if (!queue.lessThan(ds, last)) {
						mergedResult.collect(ds);
					} else if (queue.lessThan(ds, last)) {
						break;
					}
				}
				// totalHits and start come from the reduced result, so the caller sees the full
				// count and offset, not just the kept entries.
				mergedResult.totalHits = cachedResults.totalHits;
				mergedResult.start = cachedResults.start;
			} catch (final IOException e) {
				LogUtil.getCoreLog().error("", e);
				resultSender.sendException(e);
				return;
			}
		}

		LogUtil.getCoreLog().debug("end luceneSearchSecondStep!");
		// When step is not 2, mergedResult is still null and that null is what gets sent.
		resultSender.lastResult(mergedResult);
	}

	private ServerPageResults constructPageData(final TopEntriesCollector mergeCollector,
			final int first, final int pageNo, final int pageSize) {
		final ServerPageResults result = new ServerPageResults();
		result.setTotalCount(mergeCollector.totalHits);
		final List<TopEntry> entries = mergeCollector.getEntries();
		if (entries.size() == 0) {
			return result;
		}
		// first is the rank of the collector's first entry, so the page window is shifted down by
		// it: pageNo 3, pageSize 20 and first 35 give 5 to 25, and with 18 entries endPos is
		// capped to 18, yielding entries 5 to 17.
		final int startPos = (pageNo - 1) * pageSize - first;
		int endPos = pageNo * pageSize - first;
		endPos = endPos > entries.size() ? entries.size() : endPos;
		// A negative startPos or an empty window adds no keys, while the total count is still set.
		if (startPos >= 0 && endPos > startPos) {
			for (int i = startPos; i < endPos; i++) {
				final TopEntry entry = entries.get(i);
				// Each key is stored as a string together with its sort values.
				final String key = String.valueOf(entry.getKey());
				final Object[] sortValues = entry.getSortValue();
				result.addKey(key, sortValues);
			}
		}
		return result;
	}

}
