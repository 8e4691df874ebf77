package com.draledor.adf.grid.manager;

import com.gemstone.gemfire.cache.client.Pool;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.master.IHostGridRemoteService;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What this member knows of the other grids of the federation. A grid's info is asked from the
 * master grid once and kept for the life of the JVM.
 */
public class FederalManager {

	private static final FederalManager INST = new FederalManager();

	private final Map<String, GridInfo> gridInfos = new ConcurrentHashMap<String, GridInfo>();

	private FederalManager() {
	}

	public static FederalManager getInstance() {
		return INST;
	}

	/**
	 * The info (locators, ...) of the grid, or null when the master is not connected or knows no
	 * such grid.
	 */
	public GridInfo getCachedGridInfo(String gridId) {
		GridInfo info = gridInfos.get(gridId);
		if (info != null) {
			return info;
		}
		Pool pool = GridManager.getInstance().getMasterPool();
		if (pool == null) {
			LogUtil.getCoreLog().warn("No master connection, grid info of {} unknown.", gridId);
			return null;
		}
		info = IBiz.remote(IHostGridRemoteService.class).onServer(pool).getGridData(gridId);
		if (info != null) {
			gridInfos.put(gridId, info);
		}
		return info;
	}
}
