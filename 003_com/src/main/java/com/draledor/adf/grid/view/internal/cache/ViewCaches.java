package com.draledor.adf.grid.view.internal.cache;

import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.domain.ViewMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The view metas of the deployed views on this member, one cache per view path holding a meta per
 * union group. ViewManagerService fills it when rules are pushed and drops it when a view is
 * deleted.
 */
public class ViewCaches {

	private static final Map<String, ViewCache> CACHES = new ConcurrentHashMap<String, ViewCache>();

	/**
	 * Starts empty, as the engine does when this member starts.
	 */
	public static void init() {
		CACHES.clear();
		LogUtil.getCoreLog().info("view caches initialized");
	}

	public static boolean exist(String viewPath) {
		return CACHES.containsKey(viewPath);
	}

	public static ViewCache getCache(String viewPath) {
		return CACHES.get(viewPath);
	}

	public static void newCache(String viewPath, List<ViewMeta> metas) {
		ViewCache cache = new ViewCache();
		cache.refresh(metas);
		CACHES.put(viewPath, cache);
	}

	public static void removeCache(String viewPath) {
		CACHES.remove(viewPath);
	}

	/**
	 * The metas of one view, one per union code.
	 */
	public static class ViewCache {

		private volatile List<ViewMeta> metas = new ArrayList<ViewMeta>();

		/**
		 * Puts the meta in place of the one of the same union code, or adds it.
		 */
		public synchronized void update(ViewMeta meta) {
			List<ViewMeta> list = new ArrayList<ViewMeta>(metas);
			list.removeIf(m -> Objects.equals(m.getUnionCode(), meta.getUnionCode()));
			list.add(meta);
			metas = list;
		}

		/**
		 * Replaces all metas of the view.
		 */
		public synchronized void refresh(List<ViewMeta> newMetas) {
			metas = newMetas == null ? new ArrayList<ViewMeta>() : new ArrayList<ViewMeta>(newMetas);
		}
	}
}
