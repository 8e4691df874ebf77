/*
 * Client-side interface bound by the RemoteServiceApi annotation to the service named
 * HostAuthenticateRemoteService.
 */
package com.draledor.adf.grid.master;

import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;
import com.draledor.adf.grid.master.domain.RegionPath;

/**
 * Client API of the master grid's HostAuthenticateRemoteService.
 */
@RemoteServiceApi("HostAuthenticateRemoteService")
public interface IHostAuthenticateRemoteService {

	/**
	 * Its one remote method takes a RegionPath and returns a grid id string.
	 */
	@RemoteMethod
	String getGridIdByRegionPath(RegionPath regionPath);
}
