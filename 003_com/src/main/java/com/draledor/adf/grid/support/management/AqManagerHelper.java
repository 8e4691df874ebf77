/*
 * Holds on/off switches for async queue processing at three independent levels: per path, per
 * filter type, and per path and filter type pair. Setters ignore an empty path or a null type.
 * Every query answers true unless a switch was stored as false, so nothing is off until it is
 * switched off. Each query reads only its own map; the levels are never combined.
 */
package com.draledor.adf.grid.support.management;

import com.draledor.adf.grid.support.listener.filter.AsyncEventFilterType;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public final class AqManagerHelper {
		
	private static final Map<String, Boolean> PATH_STATUE =new ConcurrentHashMap<String, Boolean>();
	
	private static final Map<AsyncEventFilterType, Boolean> FILTER_STATUE = new ConcurrentHashMap<AsyncEventFilterType,Boolean>();
	
	/**
	 * Keyed by value-equal PathFilter objects; aqEnabled builds a fresh key for each lookup and
	 * still finds the stored entry.
	 */
	private static final Map<PathFilter,Boolean> PATH_FILTER_STATUE=new ConcurrentHashMap<PathFilter,Boolean>();
	
	public static void enableAq(String path, boolean enabled){
		if(StringUtils.isEmpty(path)){
			return;
		}
		PATH_STATUE.put(path, enabled);
	}
	
	public static void enableAq(String path, AsyncEventFilterType type,boolean enabled){
		if(StringUtils.isEmpty(path)||type==null){
			return;
		}
		PATH_FILTER_STATUE.put(new PathFilter(path,type), enabled);
	}
	
	public static void enableFilter(AsyncEventFilterType type, boolean enabled){
		if(type==null){
			return;
		}
		FILTER_STATUE.put(type, enabled);
	}
	
	public static boolean aqEnabled(String path){
		if(StringUtils.isEmpty(path)){
			return true;
		}
		// Example: with no entry for "/a" this gives true; after enableAq("/a", false) it gives
		// false; after enableAq("/a", true) it gives true again.
		return !PATH_STATUE.containsKey(path)||PATH_STATUE.get(path);
	}

	public static boolean aqEnabled(String path, AsyncEventFilterType filterType){
		// An empty path or a null type reports enabled, matching the setter, which refuses to
		// store such keys.
		if(StringUtils.isEmpty(path)||filterType==null){
			return true;
		}
		PathFilter pf=new PathFilter(path,filterType);
		return !PATH_FILTER_STATUE.containsKey(pf)||PATH_FILTER_STATUE.get(pf);
	}
	
	public static boolean filterEnabled(AsyncEventFilterType type){
		if(type==null){
			return true;
		}
		return !FILTER_STATUE.containsKey(type)||FILTER_STATUE.get(type);
	}
	
	static class PathFilter {
		private String path;
		
		private AsyncEventFilterType filterType ;
		
        public PathFilter(String path, AsyncEventFilterType filterType){
			super();
			this.path = path;
			this.filterType = filterType;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public AsyncEventFilterType getFilterType() {
			return filterType;
		}

		public void setFilterType(AsyncEventFilterType filterType) {
			this.filterType = filterType;
		}

		// Value equality so that map lookups with a fresh key find stored entries
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof PathFilter)) {
				return false;
			}
			PathFilter other = (PathFilter) o;
			return Objects.equals(path, other.path) && Objects.equals(filterType, other.filterType);
		}

		@Override
		public int hashCode() {
			return Objects.hash(path, filterType);
		}
	}
}
