/*
 * Static facade that forwards each call to one shared CacheGridManager instance.
 */
package com.draledor.adf.grid.cachegrid;

public class CacheGridUtils {
	private static final CacheGridManager managerInstanc = new CacheGridManager();
	
	public static final void checkCacheRegion(String path){
		managerInstanc.checkCacheRegion(path);
	}
	
	/**
	 * Same as createAggregateRegion: refresh first, then optional creation and a time stamp.
	 */
	public static final void creatCacheRegion(String aggregateWay,String path){
		managerInstanc.createAggregateRegion(aggregateWay, path);
	}
	
	public static final void refreshCacheRegion(){
		managerInstanc.refreshCacheRegion();
	}
	
}
