/*
 * Holds key/value session state per thread, so each thread sees only the values it stored itself.
 * For a region path, the cache id is the shared global id when the driver marks that region
 * globally cached, and otherwise this thread's stored id.
 */
package com.draledor.adf.curation;

import java.util.HashMap;
import java.util.Map;

public class CurationSession {
	private final static ThreadLocal<Map<String, Object>> tl_session = new ThreadLocal<Map<String, Object>>() {
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	public final static String GL_CACHE_ID = "__GLOBAL_";

	public static final Object getValue(String key) {
		return tl_session.get().get(key);
	}

	public final static void setValue(String key, Object value) {
		tl_session.get().put(key, value);
	}

	public final static void setCacheId(Object value) {
		setValue("cacheId", value);
	}

	public final static String getCacheId(String path) {
		RegionRuntimeInfo regionRuntimeInfo = CurationDriver.getRegionRuntimeInfo(path);
		if (regionRuntimeInfo.globalCached) {
			return GL_CACHE_ID;
		}
		// This is null unless setCacheId ran earlier on this same thread.
		return (String) getValue("cacheId");
	}

}
