/*
 * Static helpers that create and look up the GemFire regions behind views, and read, write, query
 * and delete a region's data on the local member. A view region and its mapping regions copy
 * partitioning, persistence and disk-sync settings from a source region's attribute map, the map
 * produced by getRegionAttributes at the end. Each view gets two mapping regions per referenced
 * region, one keyed view-to-region and one region-to-view. Creation checks for an existing region
 * first and runs while holding the class lock. The data methods return null or a status string on
 * bad input or a missing region, and never throw for those cases.
 */
package com.draledor.adf.grid.view2.common;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.PartitionAttributes;
import com.gemstone.gemfire.cache.PartitionAttributesFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionAttributes;
import com.gemstone.gemfire.cache.RegionFactory;
import com.gemstone.gemfire.cache.RegionShortcut;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.client.api.ADFCriteria;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.manager.gemfire.DiskstoreManager;
import com.draledor.adf.grid.support.listener.ADFCacheWriterImpl;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.common.AdfViewHelper;
import com.draledor.adf.grid.view2.common.domain.ViewInfo;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawRegion;
import com.draledor.adf.grid.view2.execute.ViewExecuteHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class View2RegionHelper {

	/**
	 * Used as a replaceAll replacement, where the backslash escapes the pipe, so each "/" becomes
	 * a literal "|".
	 */
	public static final String KEY_SEPARATOR = "\\|";

	public static final String REGION_SEPARATOR = "#";

	/**
	 * Flattens both paths and joins them with "#". For example, "/a/b" and "/c" give "|a|b#|c".
	 * Swapping the arguments gives a different name, so each direction gets its own region.
	 */
	public static String getMappingRegionName(String keyRegion,
			String valRegion) {

		return keyRegion.replaceAll("/", KEY_SEPARATOR) + REGION_SEPARATOR
				+ valRegion.replaceAll("/", KEY_SEPARATOR);
	}

	/**
	 * Nests the flattened name one level under VIEW_PREFIX, so the result has no further slashes
	 * beyond that prefix.
	 */
	public static String getMappingRegionPath(String keyRegion, String valRegion) {
		return ViewRegionConstant.VIEW_PREFIX + "/"
				+ getMappingRegionName(keyRegion, valRegion);
	}

	/**
	 * Holds the class lock, which _prepareViewRegion also takes, so two callers cannot both miss
	 * the lookup and both try to create the same subregion.
	 */
	public synchronized static Region getMappingRegion(String keyRegion,
			String valRegion, boolean reverse) {
		String mpath = getMappingRegionPath(keyRegion, valRegion);
		Region r = RegionHelper.getRegion(mpath);
		if (r != null) {
			return r;
		}
		return _prepareMappingRegion(keyRegion, valRegion, reverse);

	}

	/**
	 * Returns null when the source region's attributes cannot be read. Callers log that case and
	 * carry on.
	 */
	static Region _prepareMappingRegion(String keyRegion, String valRegion,
			boolean reverse) {
		// V2RDIFFV2#V2RDIFFV2|PRD|R3STR
		String mname = getMappingRegionName(keyRegion, valRegion);

		// /V2RMAPPING_REGION/V2RDIFFV2#V2RDIFFV2|PRD|R3STR
		String mpath = getMappingRegionPath(keyRegion, valRegion);

		Region parent = RegionHelper.createParentRegion(mpath);

		Cache cache = CacheFactory.getAnyInstance();

		RegionFactory rf = null;

		// The attributes come from the raw region in both directions. A forward call (view,
		// region, false) passes the region as valRegion, and a reverse call (region, view, true)
		// passes it as keyRegion.
		String rpath = reverse ? keyRegion : valRegion;
		Map regionAttr = null;
		try {
			regionAttr = ViewExecuteHelper.getRegionAttributes(rpath);
		} catch (Throwable t) {
			LogUtil.getCoreLog().warn(
					"failed to get region attributes:{}. {}",
					new Object[] { rpath, t.getMessage() });
			return null;
		}
		if (regionAttr == null) {
			LogUtil.getCoreLog().warn("failed to get region attributes:{}.",
					new Object[] { rpath });
			return null;
		}
		// The key is present only for partitioned source regions, so its absence selects a
		// persistent replicated region instead.
		PartitionAttributes pa = (PartitionAttributes) regionAttr
				.get("PartitionAttributes");
		// 是分区域还是非分区还的支持？
		if (pa != null) {
			// 分区区域
			rf = cache.createRegionFactory(getRegionShortcut(true, true));
			PartitionAttributesFactory paf = new PartitionAttributesFactory();
			// Copies bucket count, redundancy and recovery delays, so the mapping region's layout
			// matches its source region.
			paf.setTotalNumBuckets(pa.getTotalNumBuckets());
			paf.setRedundantCopies(pa.getRedundantCopies());
			paf.setRecoveryDelay(pa.getRecoveryDelay());
			paf.setStartupRecoveryDelay(pa.getStartupRecoveryDelay());
			rf.setPartitionAttributes(paf.create());
		} else {
			rf = cache.createRegionFactory(getRegionShortcut(false, true));
		}
		DataPolicy dp = (DataPolicy) regionAttr.get("DataPolicy");
		// Overrides the data policy implied by the persistent shortcut with the source region's
		// own policy when that policy is persistent.
		if (dp.withPersistence()) {
			rf.setDataPolicy(dp);
		}
		// Every mapping region shares the single view-mapping disk store, whatever disk store the
		// source region uses.
		rf.setStatisticsEnabled(true);
		// 使用同一个disk store
		String dn = DiskstoreManager.getViewMappingDiskStore();
		rf.setDiskStoreName(dn);
		// Unboxes the stored Boolean, so the attribute map must contain the "isDiskSynchronous"
		// key.
		rf.setDiskSynchronous((Boolean) regionAttr.get("isDiskSynchronous"));

		Region r = rf.createSubregion(parent, mname);
		LogUtil.getCoreLog().info("finish create view mapping region {}",
				new Object[] { mpath });
		return r;

	}

	/**
	 * Maps the two flags to a shortcut. For example, (true, true) gives PARTITION_PERSISTENT and
	 * (false, false) gives REPLICATE. Both callers in this class pass true for persistence.
	 */
	static RegionShortcut getRegionShortcut(boolean isPartitionedRegion,
                                            boolean withPersistence) {
		if (isPartitionedRegion) {
			// 分区区域
			if (withPersistence) {
				return RegionShortcut.PARTITION_PERSISTENT;
			} else {
				return RegionShortcut.PARTITION;
			}
		} else {
			if (withPersistence) {
				return RegionShortcut.REPLICATE_PERSISTENT;
			} else {
				return RegionShortcut.REPLICATE;
			}
		}
	}

	/**
	 * Builds the view region from mainPath's attributes. Unlike the mapping-region path, an
	 * exception from the attribute lookup here is not caught and reaches the caller.
	 */
	static synchronized Region _prepareViewRegion(String viewRegion,
                                                  String mainPath) {
		Region existing = RegionHelper.getRegion(viewRegion);
		if (existing != null) {
			return existing;
		}
		Region parent = RegionHelper.createParentRegion(viewRegion);

		Cache cache = GemFireCacheImpl.getInstance();

		RegionFactory rf = null;

		Map regionAttr = ViewExecuteHelper.getRegionAttributes(mainPath);
		if (regionAttr == null) {
			LogUtil.getCoreLog().info("failed to get region attributes:{}.",
					new Object[] { mainPath });
			return null;
		}
		PartitionAttributes pa = (PartitionAttributes) regionAttr
				.get("PartitionAttributes");
		// 是分区域还是非分区还的支持？
		if (pa != null) {
			// 分区区域
			rf = cache.createRegionFactory(getRegionShortcut(true, true));
			PartitionAttributesFactory paf = new PartitionAttributesFactory();
			paf.setTotalNumBuckets(pa.getTotalNumBuckets());
			paf.setRedundantCopies(pa.getRedundantCopies());
			paf.setRecoveryDelay(pa.getRecoveryDelay());
			paf.setStartupRecoveryDelay(pa.getStartupRecoveryDelay());
			rf.setPartitionAttributes(paf.create());
		} else {
			rf = cache.createRegionFactory(getRegionShortcut(false, true));
		}
		DataPolicy dp = (DataPolicy) regionAttr.get("DataPolicy");
		// When the main region's policy is persistent it replaces the one implied by the shortcut.
		// Otherwise the shortcut's persistent policy stays.
		if (dp.withPersistence()) {
			rf.setDataPolicy(dp);
		}
		rf.setStatisticsEnabled(true);
		// 使用同一个disk store
		String dn = DiskstoreManager.getViewMappingDiskStore();
		rf.setDiskStoreName(dn);
		rf.setDiskSynchronous((Boolean) regionAttr.get("isDiskSynchronous"));

		// View regions get an ADFCacheWriterImpl. Mapping regions are created without one.
		rf.setCacheWriter(new ADFCacheWriterImpl());

		// createSubregion takes only the last path segment. For example, "/x/y/v" gives "v", and a
		// path with no slash is used whole.
		int idx = viewRegion.lastIndexOf("/");
		String vn = viewRegion;
		if (idx >= 0) {
			vn = viewRegion.substring(idx + 1);
		}
		Region r = rf.createSubregion(parent, vn);
		LogUtil.getCoreLog().info("finish create view region {}",
				new Object[] { viewRegion });
		return r;

	}

	/**
	 * Covers only views flagged to load data whose view region already exists. A failure for one
	 * view is logged and the loop moves on to the next.
	 */
	public final static void ensureMappingRegions() {
		List<ViewInfo> lstVis = ViewInfoCache.listBaseInfos();
		if (lstVis == null)
			return;
		for (ViewInfo vi : lstVis) {
			if (!vi.isLoadData()) {
				continue;
			}
			String viewPath = vi.getViewPath();
			Region r = RegionHelper.getRegion(viewPath);
			if (r != null) {
				try {
					// 既然View Region已经存在，但是，Mapping Region有可能缺失
					ensureViewAndMappingRegions(viewPath);
				} catch (Throwable t) {
					LogUtil.getCoreLog().warn(
							"failed to ensure mapping region for viewpath:{},{}",
							new Object[] { viewPath, t.getMessage() });
				}
			}

		}
	}

	/**
	 * A failed view-region creation is logged but does not stop the mapping-region step that
	 * follows.
	 */
	public final static void ensureViewAndMappingRegions(String viewPath) {
		if (StringUtils.isEmpty(viewPath)) {
			LogUtil.getCoreLog().info("param viewPath is null");
			return;
		}
		Region rView = RegionHelper.getRegion(viewPath);
		if (rView == null) {
			String mainPath = ViewInfoHelper.getAnyMainRegionPath(viewPath);
			rView = _prepareViewRegion(viewPath, mainPath);
			if (rView == null) {
				LogUtil.getCoreLog().error("Can't create View region {}",
						new Object[] { viewPath });
			}
		}
		ensureMappingRegions(viewPath);
	}

	/**
	 * For each region the view references, this ensures both directions: view-to-region with
	 * reverse false, and region-to-view with reverse true. A null list of region paths does
	 * nothing.
	 */
	public final static void ensureMappingRegions(String viewPath) {

		if (StringUtils.isEmpty(viewPath)) {
			LogUtil.getCoreLog().info("param viewPath is null");
			return;
		}
		// 需要检查该视图引用的区域的映射区域是否存在
		List<String> lstRegionPaths = ViewInfoHelper
				.getRegionPathByViewPath(viewPath);
		if (lstRegionPaths != null) {
			for (String regionPath : lstRegionPaths) {
				LogUtil.startTimer();
				Region viewMappingRegion = View2RegionHelper.getMappingRegion(
						viewPath, regionPath, false);
				if (viewMappingRegion == null) {
					LogUtil.getCoreLog().error(
							"Can't create V2R Mapping for view:{},Region {}",
							new Object[] { viewPath, regionPath });
				}

				viewMappingRegion = View2RegionHelper.getMappingRegion(
						regionPath, viewPath, true);
				if (viewMappingRegion == null) {
					LogUtil.getCoreLog().error(
							"Can't create R2V Mapping for view:{},Region {}",
							new Object[] { viewPath, regionPath });
				}
			}
		}
	}
	
	/**
	 * Same as the single-argument form, but limits mapping regions to the raw regions of the given
	 * group code, and stops early when the view info or that group's list is missing.
	 */
	public final static void ensureViewAndMappingRegions(String viewPath,String groupCode) {

		if (StringUtils.isEmpty(viewPath)) {
			LogUtil.getCoreLog().info("param viewPath is null");
			return;
		}
		Region rView = RegionHelper.getRegion(viewPath);
		if (rView == null) {
			String mainPath = ViewInfoHelper.getAnyMainRegionPath(viewPath);
			rView = _prepareViewRegion(viewPath, mainPath);
			if (rView == null) {
				LogUtil.getCoreLog().error("Can't create View region {}",
						new Object[] { viewPath });
			}
		}
		
		ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(viewPath);
		if(vfi==null){
			LogUtil.getCoreLog().info("ViewFullInfo not found for {}",
					new Object[] { viewPath });
			return;
		}
		List<ViewRefRawRegion> lstVrrr = vfi.getViewRefRawRegionsByGroupCode(groupCode);
		if(lstVrrr==null){
			LogUtil.getCoreLog().info("ViewRefRawRegion not found for {},{}",
					new Object[] { viewPath ,groupCode});
			return;
		}

		// 需要检查该视图引用的区域的映射区域是否存在
		for (ViewRefRawRegion vrrr : lstVrrr) {
			String regionPath = vrrr.getRawPath();
			Region viewMappingRegion = View2RegionHelper.getMappingRegion(
					viewPath, regionPath, false);
			if (viewMappingRegion == null) {
				LogUtil.getCoreLog().error(
						"Can't create V2R Mapping for view:{},Region {}",
						new Object[] { viewPath, regionPath });
			}

			viewMappingRegion = View2RegionHelper.getMappingRegion(
					regionPath, viewPath, true);
			if (viewMappingRegion == null) {
				LogUtil.getCoreLog().error(
						"Can't create R2V Mapping for view:{},Region {}",
						new Object[] { viewPath, regionPath });
			}
		}
	}

	/**
	 * 返回同一个节点自身的区域数据
	 * 
	 * @param regionPath
	 * @param dataKeys
	 * @return 返回的是一个json 字符串的map
	 */
	public static Map<String, String> getSelfGridRegionData(String regionPath,
			Collection<String> dataKeys) {
		// Null, rather than an empty map, signals empty input, a missing region or a null getAll
		// result.
		if (StringUtils.isEmpty(regionPath) || dataKeys == null
				|| dataKeys.isEmpty()) {
			return null;
		}
		Region<?, ?> r = RegionHelper.getRegion(regionPath);
		if (r == null) {
			return null;
		}
		Map<?, ?> map = r.getAll(dataKeys);
		if (map == null) {
			return null;
		}
		// The values fetched from the region are converted to JSON strings before they are
		// returned.
		return ViewExecuteHelper.keyValueMapToJsonString(map);
	}

	/**
	 * 删除同一个节点自身的区域数据
	 * 
	 * @param regionPath
	 * @param dataKeys
	 */
	public static void removeSelfGridRegionData(String regionPath,
			Collection<String> dataKeys) {
		if (StringUtils.isEmpty(regionPath) || dataKeys == null
				|| dataKeys.isEmpty()) {
			return;
		}
		Region<String, ?> r = RegionHelper.getRegion(regionPath);
		if (r == null) {
			return;
		}
		r.removeAll(dataKeys);
	}

	/**
	 * 删除指定组代码的数据 （视图区域）
	 * 
	 * @param viewRegion
	 * @param unionCode
	 */
	public static void removeSelfGridViewRegionDataForUnionCode(
			String viewRegion, String unionCode) {
		// Treats every key in the view region as a JSON document and deletes those whose
		// "_UNION_CODE_" field equals unionCode.
		if (StringUtils.isEmpty(viewRegion) || StringUtils.isEmpty(unionCode)) {
			return;
		}
		Region<String, ?> r = RegionHelper.getRegion(viewRegion);
		if (r == null) {
			return;
		}
		// Keys are collected first and removed in one call after the scan, so the key set is not
		// changed while it is being iterated.
		Set<String> keysToDel = new HashSet<String>();
		Set<String> keys = r.keySet();
		for (String key : keys) {
			JsonObject jok = JsonObject.append(key);
			if (unionCode.equals(jok.getValue("_UNION_CODE_"))) {
				keysToDel.add(key);
			}
		}
		r.removeAll(keysToDel);
	}

	public static String putSelfGridRegionData(String regionPath,
			Map<String, String> regionData) {
		// A null map is reported as "bad param" and an empty map as "no data". Neither touches the
		// region.
		if (StringUtils.isEmpty(regionPath) || regionData == null) {
			return "bad param";
		}
		if (regionData.isEmpty()) {
			return "no data";
		}
		Region r = RegionHelper.getRegion(regionPath);
		if (r == null) {
			return "region not found:" + regionPath;
		}
		// String正常是json形式的。
		Map mapPut = new HashMap();
		Iterator<String> itr = regionData.keySet().iterator();
		while (itr.hasNext()) {
			String k = itr.next();
			String v = regionData.get(k);
			// Each JSON string value is converted by PdxUtils.fromJson before it is stored.
			mapPut.put(k, PdxUtils.fromJson(v));
		}
		r.putAll(mapPut);
		// The count is the number of input entries. For example, three entries give "success:3".
		return "success:" + regionData.size();

	}

	/**
	 * 查询当前节点的区域数据
	 * 
	 * @param regionPath
	 * @param queryParam
	 * @return 返回的是一个json 字符串的map
	 */
	public static Map<String, String> querySelfGridRegionData(
			String regionPath, String queryParam) {
		Map<String, String> ret = new HashMap<String, String>();
		if (StringUtils.isEmpty(regionPath)
				|| StringUtils.isEmpty(queryParam)) {
			return null;
		}

		List<Map.Entry<String, String>> lst = AdfViewHelper.queryForList(
				regionPath, queryParam);
		if (lst == null) {
			return null;
		}
		// Null entries are skipped, and a later entry with the same key overwrites an earlier one.
		for (Map.Entry<String, String> ent : lst) {
			if (ent == null) {
				continue;
			}
			ret.put(ent.getKey(), ent.getValue());
		}

		return ret;
	}

	/**
	 * Returns false when no view info exists for the path, so an unknown path is never reported as
	 * a logic view.
	 */
	public static boolean isLogicViewPath(String regionPath) {
		ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(regionPath);
		if (vfi == null) {
			return false;
		}
		return vfi.isLogicView();
	}

	/**
	 * 查询当前节点的区域数据
	 * 
	 * @param regionPath
	 * @param condMapJson
	 * @return 返回的是一个json 字符串的map
	 */
	public static Map<String, String> querySelfGridRegionDataWithCondMap(
			String regionPath, String condMapJson) {
		Map<String, String> ret = new HashMap<String, String>();
		if (StringUtils.isEmpty(regionPath)
				|| StringUtils.isEmpty(condMapJson)) {
			return null;
		}
		JsonObject jo = JsonObject.append(condMapJson);
		// The JSON condition map is turned into criteria. When that yields null, the query string
		// "*:*" is used in its place.
		ADFCriteria crtr = ViewExecuteHelper.condMap2Criteria(jo.toMap());
		List<Map.Entry<String, String>> lst = AdfViewHelper.queryForList(
				regionPath, crtr == null ? "*:*" : crtr.toQueryString());
		if (lst == null) {
			return null;

		}
		for (Map.Entry<String, String> ent : lst) {
			if (ent == null) {
				continue;
			}
			ret.put(ent.getKey(), ent.getValue());
		}

		return ret;
	}

	/**
	 * Produces the attribute map the region preparers read. "PartitionAttributes" is added only
	 * for partitioned regions, while "DataPolicy" and "isDiskSynchronous" are always added. A
	 * missing region gives null.
	 */
	public static Map getRegionAttributes(String regionPath) {
		if (StringUtils.isEmpty(regionPath)) {
			return null;
		}
		Map ret = new HashMap();
		Region rr = RegionHelper.getRegion(regionPath);
		if (rr == null) {
			LogUtil.getCoreLog().info("get region:{} is null.",
					new Object[] { regionPath });
			return null;
		}
		if (PartitionRegionHelper.isPartitionedRegion(rr)) {
			PartitionedRegion pr = (PartitionedRegion) rr;
			PartitionAttributes pa = pr.getPartitionAttributes();
			ret.put("PartitionAttributes", pa);
		}
		RegionAttributes ra = rr.getAttributes();
		ret.put("DataPolicy", ra.getDataPolicy());
		ret.put("isDiskSynchronous", ra.isDiskSynchronous());
		return ret;
	}
}
