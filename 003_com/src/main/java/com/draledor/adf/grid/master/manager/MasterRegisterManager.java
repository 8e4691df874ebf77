/*
 * Gives members one entry point for registering region grids, region paths and remote service
 * names with the master grid, and for reading them back. Every public method first resolves a
 * HostBizRemoteService through getRemoteService, then forwards its arguments, converting between
 * GridInfo and RegionGrid through DomainConvertUtil where the remote call works with RegionGrid.
 * The service handle is not cached, so each call repeats the master-connection lookup. One eagerly
 * created instance is shared through getInstance.
 */
package com.draledor.adf.grid.master.manager;

import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connect.GridConnection;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.master.domain.RegionGrid;
import com.draledor.adf.grid.master.function.HostBizRemoteService;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.hybrid.ADFHybridCacheManager;
import com.draledor.adf.grid.utils.DomainConvertUtil;
import com.draledor.adf.grid.utils.Util;

import java.util.List;

public class MasterRegisterManager {
	/**
	 * Created during class initialisation and never replaced, so getInstance always returns this
	 * same object.
	 */
	private static final MasterRegisterManager INST = new MasterRegisterManager();

	public static final MasterRegisterManager getInstance() {
		return INST;
	}

	private HostBizRemoteService getRemoteService() {
		IRemoteService<HostBizRemoteService> srv = IBiz.remote(HostBizRemoteService.class);
		// A member that itself holds the master data uses the local bean directly and needs no
		// connection; every other member routes its calls to the master through a connection pool.
		if (ADFRuntime.getRuntime().isMasterDataStore()) {
			return srv.getOriginBean();
		} else {
			GridConnection conn = ADFHybridCacheManager.getInstance().findMaserConnection();
			// The master connection is looked up again after a three-second wait; a member with no
			// master connection then fails with an ADFException, which the register queues retry.
			if (conn == null) {
				// 如果主网格还未上线,则在此等待
				Util.sleep(3000);
				conn = ADFHybridCacheManager.getInstance().findMaserConnection();
			}
			if (conn == null) {
				throw new ADFException("No master grid connection on this member.");
			}
			// Calls made on the returned proxy are sent through the pool of the master connection
			// found above.
			return srv.onServer(conn.getPool());
		}
	}

	public boolean registerRegionGrid(GridInfo gridInfo) throws ADFException {
		HostBizRemoteService remoteService = getRemoteService();
		// The GridInfo is converted before the remote call, so the master receives a RegionGrid.
		RegionGrid regionGrid = DomainConvertUtil.convertToRegionGrid(gridInfo);
		return remoteService.registerRegionGrid(regionGrid);
	}

	/**
	 * Unlike its neighbours this method declares no throws clause, yet getRemoteService can still
	 * raise ADFException here, since that exception is thrown there without one and so is
	 * unchecked.
	 */
	public GridInfo getRegionGridInfo(String gridId) {
		HostBizRemoteService remoteService = getRemoteService();
		RegionGrid regionGrid = remoteService.getRegionGrid(gridId);
		GridInfo grid = DomainConvertUtil.convertToGridInfo(regionGrid);
		return grid;
	}

	public boolean registerRegionPath(String gridId, String fullPath, String sources) throws ADFException {
		HostBizRemoteService remoteService = getRemoteService();
		return remoteService.registerRegionPath(gridId, fullPath, sources);
	}

	public boolean inactiveRegionPath(String gridId, String fullPath) throws ADFException {
		HostBizRemoteService remoteService = getRemoteService();
		return remoteService.inactiveRegionPath(gridId, fullPath);
	}

	public boolean registerRegionPaths(String gridId, List<String> regionPaths) throws ADFException {
		HostBizRemoteService remoteService = getRemoteService();
		return remoteService.registerRegionPaths(gridId, regionPaths);
	}

	public List<String> listRegionPathInfoByGridId(String gridId) throws ADFException {
		HostBizRemoteService remoteService = getRemoteService();
		return remoteService.listRegionPathByGridId(gridId);
	}

	public boolean registerRemoteService(String gridId, String serviceName) throws ADFException {
		HostBizRemoteService remoteService = getRemoteService();
		return remoteService.registerRemoteService(gridId, serviceName);
	}

	public List<String> listRemoteServiceInfoByGridId(String gridId) throws ADFException {
		HostBizRemoteService remoteService = getRemoteService();
		return remoteService.listRemoteServicesByGridId(gridId);
	}

	public boolean registerRemoteServices(String gridId, List<String> serviceNames) throws ADFException {
		HostBizRemoteService remoteService = getRemoteService();
		return remoteService.registerRemoteServices(gridId, serviceNames);
	}

}
