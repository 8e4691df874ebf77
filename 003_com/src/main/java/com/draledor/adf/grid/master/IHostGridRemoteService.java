/*
 * Client-side interface bound through the HostGridRemoteService.RemoteServiceName constant,
 * declaring three remote methods over grid names, locator strings and GridInfo.
 */
package com.draledor.adf.grid.master;

import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.master.function.HostGridRemoteService;

import java.util.List;

/**
 * Client API of the master grid's HostGridRemoteService.
 */
@RemoteServiceApi(HostGridRemoteService.RemoteServiceName)
public interface IHostGridRemoteService {

	@RemoteMethod
	List<String> listGridName();

	@RemoteMethod
	GridInfo getGridData(String gridName);

	/**
	 * This takes a grid name and a locators string together and gets back a boolean.
	 */
	@RemoteMethod
	boolean validateGridId(String gridName, String locators);
}
