package com.draledor.adf.grid.manager;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionFactory;
import com.gemstone.gemfire.cache.RegionShortcut;
import com.gemstone.gemfire.cache.client.ClientCache;
import com.gemstone.gemfire.cache.client.ClientCacheFactory;
import com.gemstone.gemfire.cache.client.ClientRegionFactory;
import com.gemstone.gemfire.cache.client.ClientRegionShortcut;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.connector2.ClientRegionHelper;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.manager.gemfire.syselements.SyselementServiceFactory;
import com.draledor.adf.grid.namespace.ExecutionContextHelper;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.utils.LogUtil;

/**
 * Regions by path, on a grid member or on a client, and the kinds of regions of a grid, told by
 * the root region of their path:
 * <ul>
 * <li>meta regions, under "/_ADF" (also "/_ADFVIEW"): the grid's own bookkeeping;</li>
 * <li>runtime regions, under "/_RTM": caches and index regions built while running;</li>
 * <li>host regions, under "/_HOST": the registry of the master grid;</li>
 * <li>normal regions: the user paths, whose root name does not start with "_".</li>
 * </ul>
 */
public class RegionHelper {

	private static final String SEPARATOR = "/";

	private static final String META_PREFIX = "/_ADF";

	private static final String RUNTIME_ROOT = "_RTM";

	private static final String HOST_ROOT = "_HOST";

	private static final String SYSTEM_ROOT_PREFIX = "_";

	/**
	 * The region of the path (namespace of the current execution applied), or null when there is
	 * none. On a client the proxy region is created the first time.
	 */
	public static Region getRegion(String path) {
		return getRegion(path, true);
	}

	/**
	 * The region of the path, or null when there is none; withNM applies the namespace of the
	 * current execution to the path first. On a client the region comes from the region service
	 * of the grid owning the path, its proxy region being created the first time.
	 */
	public static Region getRegion(String path, boolean withNM) {
		if (isClientSide()) {
			return ClientRegionHelper.getRegion(path, withNM);
		}
		if (withNM) {
			path = ExecutionContextHelper.processNamespace(path);
		}
		return CacheFactory.getAnyInstance().getRegion(GridPathNameUtil.escapePath(path));
	}

	/**
	 * The meta region of the name, e.g. "VERSION" gives /_ADF/VERSION; null when it does not exist.
	 */
	public static Region getMetaRegion(String name) {
		return getRegion(META_PREFIX + SEPARATOR + name, false);
	}

	/**
	 * The ADF definition (temporal, Lucene, logic key, ...) of the region of the path: the one set on
	 * the region, else the stored user attribute of the path; null when there is neither.
	 */
	public static RegionDefine_v3 getRegionDefine(String fullPath) {
		Region<?, ?> r = getRegion(fullPath, false);
		if (r != null && r.getUserAttribute() instanceof RegionDefine_v3) {
			return (RegionDefine_v3) r.getUserAttribute();
		}
		return SyselementServiceFactory.getUDFAttributeService().get(GridPathNameUtil.escapePath(fullPath));
	}

	/**
	 * Whether this JVM reaches the grid as a client: its cache is a client cache, or, before any
	 * cache exists, it runs as a client node.
	 */
	public static boolean isClientSide() {
		GemFireCacheImpl cache = GemFireCacheImpl.getInstance();
		if (cache == null) {
			return ADFRuntime.getRuntime().isClientSide();
		}
		return cache.isClient();
	}

	public static boolean isMetaRegion(String path) {
		return GridPathNameUtil.escapePath(path).startsWith(META_PREFIX);
	}

	public static boolean isMetaRegion(Region<?, ?> region) {
		return isMetaRegion(region.getFullPath());
	}

	public static boolean isRuntimeRegion(String path) {
		return RUNTIME_ROOT.equals(rootName(path));
	}

	public static boolean isRuntimeRegion(Region<?, ?> region) {
		return isRuntimeRegion(region.getFullPath());
	}

	public static boolean isHostRegion(String path) {
		return HOST_ROOT.equals(rootName(path));
	}

	public static boolean isHostRegion(Region<?, ?> region) {
		return isHostRegion(region.getFullPath());
	}

	/**
	 * A user path: neither meta, runtime nor host, nor under any other system root ("_..." e.g.
	 * /_COMPUTE, /_compute_routing).
	 */
	public static boolean isNormalRegion(String path) {
		return !rootName(path).startsWith(SYSTEM_ROOT_PREFIX);
	}

	public static boolean isNormalRegion(Region<?, ?> region) {
		return isNormalRegion(region.getFullPath());
	}

	/**
	 * The id of the grid owning the path; null for meta and runtime regions, which belong to every
	 * grid. On a grid member a region of the path that exists here belongs to this grid; otherwise
	 * the path is resolved through the naming server (the master grid).
	 */
	public static String getGridIdByRegionPath(String path) {
		String fullPath = GridPathNameUtil.escapePath(path);
		if (isMetaRegion(fullPath) || isRuntimeRegion(fullPath)) {
			return null;
		}
		if (!isClientSide() && getRegion(fullPath, false) != null) {
			return ADFRuntime.getRuntime().currentGridId();
		}
		return ClientRegionHelper.getGridIdByRegionPath(fullPath);
	}

	/**
	 * Creates the missing ancestors of the path on this member as replicated regions and returns
	 * the parent of the path; null when the path is a root region.
	 */
	public static synchronized Region createParentRegion(String path) {
		String fullPath = GridPathNameUtil.escapePath(path);
		Cache cache = CacheFactory.getAnyInstance();
		Region parent = null;
		for (String name : parentNames(fullPath)) {
			Region r = parent == null ? cache.getRegion(name) : parent.getSubregion(name);
			if (r == null) {
				RegionFactory rf = cache.createRegionFactory(RegionShortcut.REPLICATE);
				r = parent == null ? rf.create(name) : rf.createSubregion(parent, name);
			}
			parent = r;
		}
		return parent;
	}

	/**
	 * Creates on this client the PROXY region of the path, on the pool of the grid, and records
	 * the path as the grid's. An existing region of the path is returned as it is.
	 */
	public static Region createProxyRegion(String gridId, String path) {
		ClientCache cache = ClientCacheFactory.getAnyInstance();
		ClientRegionFactory factory = cache.createClientRegionFactory(ClientRegionShortcut.PROXY);
		factory.setPoolName(GridManager.getInstance().getGemFirePool(gridId).getName());
		return createProxyRegion(gridId, path, factory);
	}

	/**
	 * Creates on this client the region of the path with the factory (which names the pool of the
	 * grid) and records the path as the grid's. Missing ancestors are created as PROXY regions on
	 * the grid's pool. An existing region of the path is returned as it is.
	 */
	public static Region createProxyRegion(String gridId, String path, ClientRegionFactory factory) {
		String fullPath = GridPathNameUtil.escapePath(path);
		ClientCache cache = ClientCacheFactory.getAnyInstance();
		Region r = cache.getRegion(fullPath);
		if (r == null) {
			Region parent = null;
			for (String name : parentNames(fullPath)) {
				Region pr = parent == null ? cache.getRegion(name) : parent.getSubregion(name);
				if (pr == null) {
					ClientRegionFactory prf = cache.createClientRegionFactory(ClientRegionShortcut.PROXY);
					prf.setPoolName(GridManager.getInstance().getGemFirePool(gridId).getName());
					pr = parent == null ? prf.create(name) : prf.createSubregion(parent, name);
				}
				parent = pr;
			}
			String name = fullPath.substring(fullPath.lastIndexOf(SEPARATOR) + 1);
			r = parent == null ? factory.create(name) : factory.createSubregion(parent, name);
			LogUtil.getCoreLog().debug("Proxy region {} of grid {} created.", fullPath, gridId);
		}
		GridUtils.addLocalPath(gridId, fullPath);
		return r;
	}

	/**
	 * Names of the ancestors of a full path, root first: "/a/b/c" gives [a, b].
	 */
	private static String[] parentNames(String fullPath) {
		int last = fullPath.lastIndexOf(SEPARATOR);
		if (last <= 0) {
			return new String[0];
		}
		return fullPath.substring(1, last).split(SEPARATOR);
	}

	/**
	 * Name of the root region of a path: "/a/b" and "a/b" give "a".
	 */
	private static String rootName(String path) {
		String p = GridPathNameUtil.formatPathWithoutPrefix(GridPathNameUtil.escapePath(path));
		int i = p.indexOf(SEPARATOR);
		return i < 0 ? p : p.substring(0, i);
	}
}
