/*
 * Declares the remote calls that create a disk store, create a path or destroy a path on the grid
 * whose pool is passed as the @Path(true) argument; each returns a RemoteResult.
 */
package com.draledor.adf.grid.support.management;

import com.gemstone.gemfire.cache.client.Pool;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;
import com.draledor.adf.grid.support.domain.RemoteResult;
import com.draledor.adf.grid.support.management.service.UserRegionService;

/**
 * Client API of the path service "_UserRegionService"; the pool names the grid.
 */
@RemoteServiceApi(UserRegionService._SERVICE_NAME)
public interface IUserRegionService {

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
	RemoteResult createDisk(@Path(true) Pool pool, DiskRequest req);

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
	RemoteResult createPath(@Path(true) Pool pool, PathRequest req);

	/**
	 * Runs on one server rather than on all of them; force is passed through unchanged.
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	RemoteResult destroyPath(@Path(true) Pool pool, String fullPath, boolean force);
}
