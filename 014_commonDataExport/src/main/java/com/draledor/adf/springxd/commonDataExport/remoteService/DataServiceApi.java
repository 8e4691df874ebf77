package com.draledor.adf.springxd.commonDataExport.remoteService;

import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.draledor.adf.config.annotations.Collector;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;

import java.util.List;

/**
 * Remote service bound to the "adf.data.ingestion.region.out.rs" name; the method annotations
 * choose whether a call runs on the region's data or on a server.
 */
@RemoteServiceApi("adf.data.ingestion.region.out.rs")
public interface DataServiceApi {

	/**
	 * Lists data from a given "Select" query.
	 *
	 * @param whereClause                   the OQL query string
	 *
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
	void listData(@Path String regionFqn, String whereClause,String[] hints, int limit, @Collector ResultCollector collector);

	/**
	 * Gets the size of data for a given Region
	 * 
	 * @param regionFqn
	 *            region
	 *
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	Long getRegionSize(@Path String regionFqn);

	/**
	 * Runs on a server for the region named by the path; gives the region's keys as strings.
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	List<String> getRegionKeys(@Path String regionFqn);

	/**
	 * Runs on a server for the region named by the path; gives column names as strings.
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	List<String> getRegionColumns(@Path String regionFqn);

}
