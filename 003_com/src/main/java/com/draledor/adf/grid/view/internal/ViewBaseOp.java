package com.draledor.adf.grid.view.internal;

import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connect.GridConnection;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.manager.FederalManager;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.hybrid.ADFHybridCacheManager;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.domain.ViewMeta;
import com.draledor.adf.grid.view3.manager.ViewManagerService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Calls of ViewManagerService on every data server of one grid, made from a data server: the
 * members of this grid directly, another grid through a pool to its locators (the given ones, or
 * those the master grid knows for the grid id).
 */
public class ViewBaseOp {

	private final String gridId;

	private final String locators;

	public ViewBaseOp(String gridId, String locators) {
		this.gridId = gridId;
		this.locators = locators;
	}

	public void pushRules(String viewPath, Map<String, String> rules, List<ViewMeta> metas) {
		servers().pushRules(viewPath, rules, metas);
	}

	public void invalidCache(String viewPath, Set<String> rules) {
		servers().invalidCache(viewPath, rules);
	}

	private ViewManagerService servers() {
		IRemoteService<ViewManagerService> irs = IBiz.remote(ViewManagerService.class);
		if (StringUtils.isEmpty(gridId) || gridId.equals(ADFRuntime.getRuntime().currentGridId())) {
			return irs.onMembers();
		}
		String gridLocators = locators;
		if (StringUtils.isEmpty(gridLocators)) {
			GridInfo gridInfo = FederalManager.getInstance().getCachedGridInfo(gridId);
			if (gridInfo == null) {
				throw new ADFException("Grid not found:" + gridId);
			}
			gridLocators = gridInfo.getLocators();
		}
		LogUtil.getCoreLog().debug("view operation on grid {} at {}", gridId, gridLocators);
		GridConnection conn = ADFHybridCacheManager.getInstance().findConnection(gridId, gridLocators, true);
		return irs.onServers(conn.getPool());
	}
}
