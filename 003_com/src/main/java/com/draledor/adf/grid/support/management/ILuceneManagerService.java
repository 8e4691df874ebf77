package com.draledor.adf.grid.support.management;

import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;

/**
 * Client API of the Lucene index management service "LuceneManagerService"
 * (support.management.service.LuceneManagerService).
 */
@RemoteServiceApi("LuceneManagerService")
public interface ILuceneManagerService {

	/**
	 * Rebuilds the path's index on every server from the path's data.
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
	void rebuildIndex(@Path String regionPath);
}
