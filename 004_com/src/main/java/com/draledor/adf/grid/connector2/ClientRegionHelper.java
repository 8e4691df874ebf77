/*
 * Resolves a region path to its grid and returns the client Region, first creating a proxy region
 * in the client cache when none exists. Path-to-grid lookup goes through GridUtils, and meta or
 * runtime regions are refused. The static active flag is set by GridUtils after naming servers are
 * connected.
 */
package com.draledor.adf.grid.connector2;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionService;
import com.gemstone.gemfire.cache.client.ClientCacheFactory;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.manager.MultipleUserSupporter;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.namespace.ExecutionContextHelper;
import com.draledor.adf.grid.utils.LogUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class ClientRegionHelper {

	/**
	 * Set to true by GridUtils once naming connections have been processed.
	 */
	static boolean actived = false;

	public final static void setActived(boolean bl) {
		actived = bl;
	}

	public final static boolean isActived() {
		return actived;
	}

	/**
	 * Get ClientRegion.<br>
	 * 
	 * A ClientRegion instance will be created if it not exist.
	 */
	public synchronized static <K, V> Region<K, V> getRegion(String path, boolean withNM) {
		// The namespace is applied first, so both the grid lookup and proxy creation use the
		// namespaced path.
		if (withNM) {
			path = ExecutionContextHelper.processNamespace(path);
		}
		String gridName = getGridIdByRegionPath(path);
		// getAnyInstance throws when no client cache has been created, so a client cache must
		// exist before this call.
		if (ClientCacheFactory.getAnyInstance().getRegion(path)==null){
			final Region r = RegionHelper.createProxyRegion(gridName, path);
			if(r == null){
				LogUtil.getCoreLog().warn("Proxy region is null, path:{},gridId:{}",path, gridName);
				throw new ADFException("Proxy region is null, path:"+path+" gridId:"+gridName);
			}
		}
		LogUtil.getCoreLog().debug("Get region for path:{}, gridName:{}", path, gridName);
		// The region is read back through this grid's region service, not straight from the cache
		// that holds the proxy.
		final RegionService regionService = MultipleUserSupporter.getRegionService(gridName);
		final Region<K, V> r = regionService.getRegion(path);
		LogUtil.getCoreLog().debug("Got client region:{}, path:{} , gridname:{}", r, path, gridName);
		return r;
	}

	static String validPath(String regionPath) {
		Assert.notNull(regionPath);
		final String fullPath = GridPathNameUtil.escapePath(regionPath);
		// Meta and runtime regions belong to no grid, so they yield null instead of a path.
		if (RegionHelper.isMetaRegion(fullPath) || RegionHelper.isRuntimeRegion(fullPath)) {
			LogUtil.getCoreLog().debug("{} is meta or host region,can not mapping to grid.", fullPath);
			return null;
		}
		return fullPath;
	}

	public static String getGridIdByRegionPath(String regionPath) {
		final String fullPath = validPath(regionPath);
		String gridId = GridUtils.getGridIdByPath(fullPath);
		// A null or empty id means no grid mapping, and that case ends in the exception below.
		if (!StringUtils.isEmpty(gridId)) {
			return gridId;
		}
		throw new ADFException("Path:" + regionPath + " has no corresponding grid.");
	}
}
