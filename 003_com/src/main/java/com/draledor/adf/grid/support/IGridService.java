package com.draledor.adf.grid.support;

import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteMethod.CollectorTypes;
import com.draledor.adf.config.annotations.RemoteMethod.InvokeTypes;
import com.draledor.adf.config.annotations.RemoteServiceApi;

/**
 * Client API of the grid service "_GRID_SERV_" (support.gemfire.GridService).
 */
@RemoteServiceApi("_GRID_SERV_")
public interface IGridService {

	/**
	 * Events still waiting in the async queues of the path, summed over the members that host it.
	 */
	@RemoteMethod(type = InvokeTypes.ON_REGION, collectorType = CollectorTypes.SUM)
	int getQueueSize(@Path String fullPath);
}
