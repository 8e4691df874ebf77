/*
 * Declares a remote API for a region-scoped Lucene query that streams its results through the
 * supplied collector.
 */
package com.draledor.adf.grid.query.lucene;

import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.draledor.adf.config.annotations.Collector;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;

@RemoteServiceApi("_lucene_streaming_query_service")
public interface ILuceneStreamingQueryService {
	/**
	 * Unlike the direct query service, this returns a single Object rather than an array.
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
	Object queryInStreamingLocally(@Path String path,
			@Collector ResultCollector<?, ?> collector,
			SimpleLuceneParam queryParam);
}
