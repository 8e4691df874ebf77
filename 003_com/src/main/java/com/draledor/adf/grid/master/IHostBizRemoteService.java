/*
 * Client-side interface bound to the remote service named by
 * HostBizRemoteService.RemoteServiceName, so both sides read the name from one constant.
 */
package com.draledor.adf.grid.master;

import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.master.function.HostBizRemoteService;

/**
 * Client API of the master grid's HostBizRemoteService.
 */
@RemoteServiceApi(HostBizRemoteService.RemoteServiceName)
public interface IHostBizRemoteService {

	/**
	 * The ON_SERVER invoke type is set here; the call sends a GridInfo and returns a boolean.
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	boolean gridOnline(GridInfo gridInfo);
}
