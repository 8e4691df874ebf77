package com.draledor.adf.grid.query;

import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;

/**
 * Client API of the paged Lucene query service "_lucene_index_matrix_service"
 * (query.lucene.LuceneIndexMatrixService).
 */
@RemoteServiceApi("_lucene_index_matrix_service")
public interface ILuceneIndexMatrixService {

	/**
	 * Entries of the path matching the query, counted on each member holding its data and added
	 * up.
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION, collectorType = RemoteMethod.CollectorTypes.SUM)
	long count(@Path(true) String path, SimpleLuceneParam param);
}
