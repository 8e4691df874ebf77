/*
 * Answers questions linking views to raw regions: which views read a region, which regions a view
 * reads, which region is main, and the full assembled description of a view. Each answer walks the
 * view's union groups and their region references obtained from ViewInfoCache. getViewFullInfo
 * also assembles a ViewFullInfo and memoizes it per view path. When test_mode is set, fixed sample
 * paths return hard-coded answers matching ViewFullInfo's sample data before any cache is
 * consulted.
 */
package com.draledor.adf.grid.view2.common;

import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view2.common.domain.ViewColumn;
import com.draledor.adf.grid.view2.common.domain.ViewGroup;
import com.draledor.adf.grid.view2.common.domain.ViewInfo;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawColumn;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class ViewInfoHelper {
	/**
	 * Package-visible switch for the hard-coded sample answers; off by default.
	 */
	static boolean test_mode = false;

	/***************************************************
	 * Group/Column/ViewInfo Part
	 ***************************************************/

	public static List<ViewFullInfo> getViewFullInfoByRegionPath(String regionPath) {
		// Uses datatype 2, so every related view is returned whether or not it loads data.
		return getViewFullInfoByRegionPath(regionPath, 2);
	}

	/**
	 * Returns null only when the region path yields no view lookup (empty, meta or runtime path);
	 * otherwise it returns a list that may be empty. A datatype other than 0, 1 or 2 matches
	 * nothing, giving an empty list. Example: with datatype 1 and two related views of which one
	 * loads data, only that one is returned.
	 */
	public static List<ViewFullInfo> getViewFullInfoByRegionPath(String regionPath, int datatype) {
		// datatype: 0 is logic only; 1 is data only; 2 is both logic and data;
		List<String> lstViewPaths = getViewPathByRegionPath(regionPath);
		if (lstViewPaths == null) {
			return null;
		}

		List<ViewFullInfo> ret = new ArrayList<>();
		for (String viewPath : lstViewPaths) {
			ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(viewPath);
			if (vfi != null) {
				if (datatype == 2) {
					ret.add(vfi);
				} else if (datatype == 1 && vfi.getViewInfo().isLoadData()) {
					ret.add(vfi);
				} else if (datatype == 0 && !vfi.getViewInfo().isLoadData()) {
					ret.add(vfi);
				}
			}
		}
		return ret;
	}

	// return null if regionPath is empty or a meta/runtime region, otherwise return related views
	public static List<String> getViewPathByRegionPath(String regionPath) {
		// Empty input returns null, which differs from the empty list returned when no view
		// references the region.
		if (StringUtils.isEmpty(regionPath)) {
			return null;
		}
		if (RegionHelper.isMetaRegion(regionPath) || RegionHelper.isRuntimeRegion(regionPath)) {
			LogUtil.getCoreLog().debug("{} is meta or host region, no view needed.", regionPath);
			return null;
		}

		List<String> ret = new ArrayList<>();
		if (test_mode) {
			if ("/synthes/Product_Master".equals(regionPath)) {
				ret.add("/synthes/Asset_BOM_Search");
				return ret;
			} else if ("/synthes/Asset_BOM".equals(regionPath)) {
				ret.add("/synthes/Asset_BOM_Search");
				return ret;
			}
		}
		// query from cache
		List<ViewInfo> listBaseInfos = ViewInfoCache.listBaseInfos();
		// Scans every view, every union group and every region reference, so the cost grows with
		// all three; the view path is appended once for each matching reference.
		for (ViewInfo vi : listBaseInfos) {
			String viewPath = vi.getViewPath();
			List<ViewGroup> listUnionGroups = ViewInfoCache.listUnionGroups(viewPath);
			for (ViewGroup vg : listUnionGroups) {
				String groupCode = vg.getCode();
				List<ViewRefRawRegion> listRegionRefs = ViewInfoCache.listRegionRefs(viewPath, groupCode);
				for (ViewRefRawRegion vrrr : listRegionRefs) {
					String rawPath = vrrr.getRawPath();
					if (regionPath.equals(rawPath)) {
						ret.add(viewPath);
					}
				}
			}
		}
		return ret;
	}

	// return null if view cannot be found by viewPath, return related regions if found
	public static List<String> getRegionPathByViewPath(String viewPath) {
		if (StringUtils.isEmpty(viewPath)) {
			return null;
		}
		List<String> ret = new ArrayList<>();
		if (test_mode && "/synthes/Asset_BOM_Search".equals(viewPath)) {
			ret.add("/synthes/Asset_BOM");
			ret.add("/synthes/Product_Master");
			return ret;
		}
		// An unknown view gives null, while a known view with no references gives an empty list.
		ViewInfo vi = ViewInfoCache.getBaseInfo(viewPath);
		if (vi == null) {
			return null;
		}

		// query from cache
		List<ViewGroup> listUnionGroups = ViewInfoCache.listUnionGroups(viewPath);
		for (ViewGroup vg : listUnionGroups) {
			String groupCode = vg.getCode();
			List<ViewRefRawRegion> listRegionRefs = ViewInfoCache.listRegionRefs(viewPath, groupCode);
			for (ViewRefRawRegion vrrr : listRegionRefs) {
				String rawPath = vrrr.getRawPath();
				// Raw paths are collected in group order and then reference order, with repeats
				// kept.
				ret.add(rawPath);
			}
		}
		return ret;

	}

	public static boolean isMainRegion(String viewPath, String regionPath) {
		if (StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(regionPath)) {
			// Unlike the neighbouring lookups, this throws ADFException for empty arguments or an
			// unknown view instead of returning a neutral value.
			throw new ADFException("bad parameter");
		}
		if (test_mode && "/synthes/Asset_BOM_Search".equals(viewPath) && "/synthes/Asset_BOM".equals(regionPath)) {
			return true;
		}
		ViewInfo vi = ViewInfoCache.getBaseInfo(viewPath);
		if (vi == null) {
			throw new ADFException("ViewInfo not found for " + viewPath);
		}
		// query from cache
		List<ViewGroup> listUnionGroups = ViewInfoCache.listUnionGroups(viewPath);
		for (ViewGroup vg : listUnionGroups) {
			String groupCode = vg.getCode();
			List<ViewRefRawRegion> listRegionRefs = ViewInfoCache.listRegionRefs(viewPath, groupCode);
			for (ViewRefRawRegion vrrr : listRegionRefs) {
				String rawPath = vrrr.getRawPath();
				if (regionPath.equals(rawPath) && vrrr.isMain()) {
					return true;
				}
			}
		}
		return false;
	}

	// get any main region object name
	public static String getAnyMainRegionPath(String viewPath) {
		if (StringUtils.isEmpty(viewPath)) {
			return null;
		}
		if (test_mode && "/synthes/Asset_BOM_Search".equals(viewPath)) {
			return "/synthes/Asset_BOM";
		}
		ViewInfo vi = ViewInfoCache.getBaseInfo(viewPath);
		if (vi == null) {
			return null;
		}
		// query from cache
		List<ViewGroup> listUnionGroups = ViewInfoCache.listUnionGroups(viewPath);
		for (ViewGroup vg : listUnionGroups) {
			String groupCode = vg.getCode();
			List<ViewRefRawRegion> listRegionRefs = ViewInfoCache.listRegionRefs(viewPath, groupCode);
			for (ViewRefRawRegion vrrr : listRegionRefs) {
				String rawPath = vrrr.getRawPath();
				// Returns the first main reference in group order, whichever group it belongs to;
				// if no reference is main, the result is null.
				if (vrrr.isMain()) {
					return rawPath;
				}
			}
		}
		return null;
	}

	/**************************************************
	 * full view info part
	 */

	// cache all viewFullInfo
	static final Map<String, ViewFullInfo> viewFullInfoCache = new ConcurrentHashMap<>();

	/**
	 * Clears both levels. Clearing only ViewInfoCache would leave the assembled ViewFullInfo
	 * objects in place, and those hold the same column and group list objects loaded there.
	 */
	public static void clearAllCache() {
		viewFullInfoCache.clear();
		ViewInfoCache.clearCaches();
	}

	/**
	 * An unknown or empty view path counts as not logical.
	 */
	public static boolean isLogicViewPath(String viewPath) {
		ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(viewPath);
		if (vfi == null) {
			return false;
		}
		return vfi.isLogicView();
	}

	// builds the full view info from ViewInfoCache and caches the result
	public static ViewFullInfo getViewFullInfo(String viewPath) {
		if (StringUtils.isEmpty(viewPath)) {
			return null;
		}

		// A hit here skips ViewInfoCache and the test-mode sample entirely.
		if (viewFullInfoCache.containsKey(viewPath)) {
			return viewFullInfoCache.get(viewPath);
		}

		// The sample is built fresh on each call and never put in the cache.
		if (test_mode && "/synthes/Asset_BOM_Search".equals(viewPath)) {
			return ViewFullInfo.getSampleDataForAssetBOMSearch();
		}

		ViewInfo vi = ViewInfoCache.getBaseInfo(viewPath);
		if (vi == null) {
			return null;
		}

		ViewFullInfo vfi = new ViewFullInfo();
		vfi.setViewInfo(vi);

		// The columns and groups are the same list objects held by ViewInfoCache, not copies, and
		// are null if the source has none.
		List<ViewColumn> lstViewColumns = ViewInfoCache.listColumns(viewPath);
		vfi.setViewColumns(lstViewColumns);

		List<ViewGroup> lstViewGroups = ViewInfoCache.listUnionGroups(viewPath);
		vfi.setViewGroups(lstViewGroups);

		// Without groups the reference lists stay unset, so ViewFullInfo's region lookups return
		// null or false and its column-reference lookup returns an empty list.
		if (lstViewGroups != null) {
			List<ViewRefRawRegion> lstVrrr = new ArrayList<ViewRefRawRegion>();
			List<ViewRefRawColumn> lstVrrc = new ArrayList<ViewRefRawColumn>();
			for (ViewGroup vg : lstViewGroups) {
				String groupCode = vg.getCode();
				// References from all groups are flattened into one list each, in group order, and
				// null group results are skipped.
				List<ViewRefRawRegion> lstGroupVrrr = ViewInfoCache.listRegionRefs(viewPath, groupCode);
				if (lstGroupVrrr != null) {
					lstVrrr.addAll(lstGroupVrrr);
				}
				List<ViewRefRawColumn> lstGroupVrrc = ViewInfoCache.listColumnRefs(viewPath, groupCode);
				if (lstGroupVrrc != null) {
					lstVrrc.addAll(lstGroupVrrc);
				}
			}
			vfi.setViewRefRawRegions(lstVrrr);
			vfi.setViewRefRawColumns(lstVrrc);
		}
		// Stored even when columns or groups are missing, so later calls return this partial view
		// until clearAllCache.
		viewFullInfoCache.put(viewPath, vfi);

		return vfi;
	}

}
