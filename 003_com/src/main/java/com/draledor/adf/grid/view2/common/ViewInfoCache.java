/*
 * Lazily loads view metadata from the predefined source reached through AdfViewBuildFactory and
 * memoizes it in static concurrent maps, one per kind of data. The maps are keyed by view path
 * and, for references, also by group code and column. Each getter checks its map, loads on a miss
 * and stores only non-null results, so an absent entry is loaded again on every call. clearCaches
 * empties all maps at once, and ViewInfoHelper calls it alongside clearing its own full-info
 * cache.
 */
package com.draledor.adf.grid.view2.common;

import com.draledor.adf.grid.view2.common.domain.ViewColumn;
import com.draledor.adf.grid.view2.common.domain.ViewGroup;
import com.draledor.adf.grid.view2.common.domain.ViewInfo;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawColumn;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewInfoCache {
	/**
	 * The singleton carries no state of its own; all caches are static, so getInstance and the
	 * static methods share the same data.
	 */
	private static final ViewInfoCache inst = new ViewInfoCache();

	public static ViewInfoCache getInstance() {
		return inst;
	}

	/**
	 * Not cached: each call queries the source again and copies the result into a new list,
	 * returning an empty list instead of null.
	 */
	public static List<ViewInfo> listBaseInfos() {
		List<ViewInfo> ret = new ArrayList<ViewInfo>();
		List<ViewInfo> lst = AdfViewBuildFactory.getInstance().preDefine().listBaseInfos(0, 0);
		if (lst != null) {
			ret.addAll(lst);
		}
		return ret;
	}

	public static void clearCaches() {
		cacheBaseInfo.clear();
		cacheColumns.clear();
		cacheUnionGroups.clear();
		cacheRegionRefs.clear();
		cacheColumnRefs.clear();
		cacheColumnRef.clear();
	}

	// cache base info of views
	static final Map<String, ViewInfo> cacheBaseInfo = new ConcurrentHashMap<>();

	/**
	 * viewPath must be non-null because ConcurrentHashMap rejects null keys; it also rejects null
	 * values, which is why a null load is never put.
	 */
	public static ViewInfo getBaseInfo(String viewPath) {
		ViewInfo ret = cacheBaseInfo.get(viewPath);
		if (ret == null) {
			ret = AdfViewBuildFactory.getInstance().preDefine().getBaseInfo(viewPath);
			if (ret != null) {
				cacheBaseInfo.put(viewPath, ret);
			}
		}
		return ret;
	}

	// cache columns of views
	static final Map<String, List<ViewColumn>> cacheColumns = new ConcurrentHashMap<>();

	public static List<ViewColumn> listColumns(String viewPath) {
		List<ViewColumn> ret = cacheColumns.get(viewPath);
		if (ret == null) {
			ret = AdfViewBuildFactory.getInstance().preDefine().listColumns(viewPath);
			if (ret != null) {
				cacheColumns.put(viewPath, ret);
			}
		}
		return ret;
	}

	// cache groups of views
	static final Map<String, List<ViewGroup>> cacheUnionGroups = new ConcurrentHashMap<>();

	public static List<ViewGroup> listUnionGroups(String viewPath) {
		List<ViewGroup> ret = cacheUnionGroups.get(viewPath);
		if (ret == null) {
			ret = AdfViewBuildFactory.getInstance().preDefine().listUnionGroups(viewPath);
			if (ret != null) {
				cacheUnionGroups.put(viewPath, ret);
			}
		}
		return ret;
	}

	// cache region refs per groupCode per viewPath
	static final Map<String, Map<String, List<ViewRefRawRegion>>> cacheRegionRefs = new ConcurrentHashMap<>();

	/**
	 * The per-view inner map is created and stored before the group lookup. A view whose groups
	 * all load as null therefore still leaves an empty inner map behind until clearCaches.
	 */
	public static List<ViewRefRawRegion> listRegionRefs(String viewPath, String groupCode) {
		Map<String, List<ViewRefRawRegion>> map = cacheRegionRefs.get(viewPath);
		if (map == null) {
			map = new ConcurrentHashMap<>();
			cacheRegionRefs.put(viewPath, map);
		}
		List<ViewRefRawRegion> ret = map.get(groupCode);
		if (ret == null) {
			ret = AdfViewBuildFactory.getInstance().preDefine().listRegionRefsByViewPathAndGroupCode(viewPath, groupCode);
			if (ret != null) {
				map.put(groupCode, ret);
			}
		}
		return ret;
	}

	// cache column refs per groupCode per viewPath
	static final Map<String, Map<String, List<ViewRefRawColumn>>> cacheColumnRefs = new ConcurrentHashMap<>();

	public static List<ViewRefRawColumn> listColumnRefs(String viewPath, String groupCode) {
		Map<String, List<ViewRefRawColumn>> map = cacheColumnRefs.get(viewPath);
		if (map == null) {
			map = new ConcurrentHashMap<>();
			cacheColumnRefs.put(viewPath, map);
		}
		List<ViewRefRawColumn> ret = map.get(groupCode);
		if (ret == null) {
			ret = AdfViewBuildFactory.getInstance().preDefine().listColumnRefsByViewPathAndGroupCode(viewPath, groupCode);
			if (ret != null) {
				map.put(groupCode, ret);
			}
		}
		return ret;
	}

	// cache column refs of groups in a view
	static final Map<String, Map<String, Map<String, ViewRefRawColumn>>> cacheColumnRef = new ConcurrentHashMap<>();

	/**
	 * Three levels deep: view path, then group code, then column name. Both inner maps are created
	 * on first access even when the final load returns null.
	 */
	public static ViewRefRawColumn getColumnRef(String viewPath, String groupCode, String column) {
		Map<String, Map<String, ViewRefRawColumn>> map = cacheColumnRef.get(viewPath);
		if (map == null) {
			map = new ConcurrentHashMap<>();
			cacheColumnRef.put(viewPath, map);
		}
		Map<String, ViewRefRawColumn> map2 = map.get(groupCode);
		if (map2 == null) {
			map2 = new ConcurrentHashMap<>();
			map.put(groupCode, map2);
		}
		ViewRefRawColumn ret = map2.get(column);
		if (ret == null) {
			ret = AdfViewBuildFactory.getInstance().preDefine().getColumnRef(viewPath, groupCode, column);
			if (ret != null) {
				map2.put(column, ret);
			}
		}
		return ret;
	}

	/**
	 * init only sets this flag once under the instance lock; it loads no data, and the getters
	 * above do not read the flag.
	 */
	private static AtomicBoolean inited = new AtomicBoolean(false);

	public synchronized void init() {
		if (!inited.get()) {
			// init global data if needed
			inited.set(true);
		}
	}

}
