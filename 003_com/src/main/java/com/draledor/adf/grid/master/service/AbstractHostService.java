/*
 * Base class for the master's Spring services, giving them typed reads, writes, removals and OQL
 * queries on the host regions under the _HOST path. Each helper resolves its region through
 * getHostRegion, which throws HostRegionNotExist instead of returning null, so a helper that
 * returns has found its region. The query helpers build OQL text from caller-supplied conditions,
 * and the key query feeds removeAllFromRegion.
 */
package com.draledor.adf.grid.master.service;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.QueryService;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.gemstone.gemfire.cache.query.internal.DefaultQuery;
import com.google.common.collect.Lists;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.master.domain.ObjectsGroup;
import com.draledor.adf.grid.master.domain.UserRoles;
import com.draledor.adf.grid.master.federal.FederalHostRegionHelper;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

public class AbstractHostService {
	protected static final Logger log = LogUtil.getCoreLog();
	private static final String HOST_REGION_PREFIX = "_HOST";
	private static final String PATH_SEPARATOR = "/";
	/**
	 * Filled once by the static block below from the comma-separated AUTH_MODE setting;
	 * commons-lang split drops empty tokens, so "a,,b" yields [a, b], and a null setting leaves
	 * the list empty.
	 */
	protected static final List<String> supportModes = Lists.newArrayList();
	static {
		String supprtMode = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.AUTH_MODE);
		String[] supports = StringUtils.split(supprtMode, ",");
		if (supports != null) {
			supportModes.addAll(Lists.newArrayList(supports));
		}
	}

	/**
	 * The region is resolved before the roleId check, so a missing USER_ROLES region throws even
	 * when roleId is null or empty; otherwise an empty id returns null without reading the region.
	 */
	protected UserRoles getUserRole(String roleId) {
		Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLES.name());
		if (roleId == null || roleId.isEmpty()) {
			return null;
		}
		UserRoles pdx = (UserRoles) region.get(roleId);

		return pdx;
	}

	/**
	 * Same order as getUserRole, applied to the OBJECTS_GROUP region and keyed by group id.
	 */
	protected ObjectsGroup getObjectGroup(String groupId) {
		Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.OBJECTS_GROUP.name());
		if (groupId == null || groupId.isEmpty()) {
			return null;
		}
		ObjectsGroup objGroup = (ObjectsGroup) region.get(groupId);
		return objGroup;
	}

	/**
	 * 获取Master Region
	 */
	protected <K, V> Region<K, V> getHostRegion(String regionName) {
		// The prefix and the name are joined by a slash, so "GRIDS" becomes "_HOST/GRIDS"; a null
		// from RegionHelper turns into a HostRegionNotExist naming this member and its grid.
		String fullPath = HOST_REGION_PREFIX + PATH_SEPARATOR + regionName;
		Region r = RegionHelper.getRegion(fullPath, false);
		if (r != null) {
			return r;

		} else {
			throw new HostRegionNotExist("Host region " + regionName + " not exists. Member:"
					+ ADFConfigHelper.getMemberName() + "/" + ADFRuntime.getRuntime().currentGridId());
		}
	}

	/**
	 * Builds the same path as getHostRegion but only escapes it for use in query text, without
	 * checking that the region exists.
	 */
	protected String getHostRegionFullPath(String regionName) {
		String fullPath = HOST_REGION_PREFIX + PATH_SEPARATOR + regionName;
		return GridPathNameUtil.escapePath(fullPath);
	}

	// 泛化 获取region值
	protected <T> T getRegionValue(String regionName, Object key, Class<T> classType) {
		// The stored value must implement DataSerializable or the first cast fails; the cast to T
		// is unchecked, so a type mismatch shows up only where the caller uses the result.
		Region region = getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionName));
		DataSerializable ds = (DataSerializable) region.get(key);
		if (ds == null) {
			return null;
		}
		return (T) ds;
	}

	protected void putValue(String regionName, Object key, Object value) {
		Region region = getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionName));
		region.put(key, value);
	}

	protected void removeValue(String regionName, Object key) {
		Region region = getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionName));
		region.remove(key);
	}

	/**
	 * The query text runs as given against the region's cache, so it must name its own region; the
	 * four checked query exceptions are logged and turn into a null result, while other exceptions
	 * propagate.
	 */
	@SuppressWarnings("unchecked")
	protected <T> Set<T> queryRegion(String regionName, String queryString, Class<T> clssType) {
		try {
			Region region = getHostRegion(regionName);
			QueryService qs = region.getCache().getQueryService();
			DefaultQuery query = (DefaultQuery) qs.newQuery(queryString);
			SelectResults<T> selectResults = (SelectResults<T>) query.execute();
			return selectResults.asSet();
		} catch (FunctionDomainException e) {
			LogUtil.getCoreLog().error("Exception happend when query region use oql:{}, exception:{}", queryString, e);
		} catch (TypeMismatchException e) {
			LogUtil.getCoreLog().error("Exception happend when query region use oql:{}, exception:{}", queryString, e);
		} catch (NameResolutionException e) {
			LogUtil.getCoreLog().error("Exception happend when query region use oql:{}, exception:{}", queryString, e);
		} catch (QueryInvocationTargetException e) {
			LogUtil.getCoreLog().error("Exception happend when query region use oql:{}, exception:{}", queryString, e);
		}
		return null;
	}

	/**
	 * Keys come from getKeysAllFromRegion, so a failed key query throws before any entry is
	 * removed.
	 */
	protected void removeAllFromRegion(String regionName, String queryString) {
		Region region = getHostRegion(regionName);
		List<String> regionKeys = getKeysAllFromRegion(regionName, queryString);
		region.removeAll(regionKeys);
	}

	/**
	 * queryString is appended raw after where, so callers must quote and escape literals
	 * themselves; each match yields the value's genarateKey result, e.g. condition groupId = 'g1'
	 * gives select e.genarateKey() from <escaped path> e where groupId = 'g1'.
	 */
	@SuppressWarnings("unchecked")
	protected List<String> getKeysAllFromRegion(String regionName, String queryString) {
		Region region = getHostRegion(regionName);
		QueryService qs = region.getCache().getQueryService();
		StringBuilder sb = new StringBuilder();
		sb.append("select e.genarateKey() from " + GridPathNameUtil.escapePath(region.getFullPath()) + " e where  "
				+ queryString + " ");
		DefaultQuery query = (DefaultQuery) qs.newQuery(sb.toString());
		try {
			SelectResults<String> selectResults = (SelectResults<String>) query.execute();
			return selectResults.asList();
		} catch (FunctionDomainException e) {
			LogUtil.getCoreLog().error("", e);
		} catch (TypeMismatchException e) {
			LogUtil.getCoreLog().error("", e);
		} catch (NameResolutionException e) {
			LogUtil.getCoreLog().error("", e);
		} catch (QueryInvocationTargetException e) {
			LogUtil.getCoreLog().error("", e);
		}
		// On a query error an exception is raised, so removeAllFromRegion does not proceed as if it succeeded.
		throw new IllegalStateException("Key query failed on region " + regionName + " with condition: " + queryString);
	}
}
