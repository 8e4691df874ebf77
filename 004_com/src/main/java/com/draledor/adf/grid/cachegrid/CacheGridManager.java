/*
 * Records each "/cache" region on the "_COMPUTING" grid in a static concurrent map of path to
 * last-touched time, and deletes regions not touched for ten hours. createAggregateRegion first
 * syncs the map with the server's region list through refreshCacheRegion, then may create the path
 * and stamps it with the current time. A refresh also drops map entries whose region the server no
 * longer lists.
 */
package com.draledor.adf.grid.cachegrid;

import com.draledor.adf.PathUtil;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.connector.adf.function.ListRegionService;
import com.draledor.adf.grid.connector2.GridConnection;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.data.RegionDefine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class CacheGridManager {

	/**
	 * Save cache region.
	 * key is region path.
	 * value is the last update time 
	 */
	static final Map<String, Long> cacheRegion = new ConcurrentHashMap<>();
	
	/**
	 * 1000*60*60*10 = 36,000,000 ms, which fits in int arithmetic before widening to long.
	 */
	static final long TEN_HOURS = 1000*60*60*10;
	
	public void checkCacheRegion(String path){
		if(null != path){
			GridUtils.addLocalPath("_COMPUTING",path);
		}
	}
	
	public void createAggregateRegion(String aggregateWay,String path){
		refreshCacheRegion();

		// The path is created only when it is not blank, the mode equals "write" ignoring case,
		// and the path is not already tracked after the refresh.
		if(StringUtils.isNoneBlank(path) && StringUtils.equalsIgnoreCase(aggregateWay, "write") && !cacheRegion.containsKey(path)){
			PathUtil.createPath(path);
		}
		// Stamped on every call in any mode, so each call restarts the ten-hour expiry for this
		// path.
		cacheRegion.put(path, System.currentTimeMillis());
	}
	
	public void refreshCacheRegion(){
		long current = System.currentTimeMillis();
		List<String> pathList = new ArrayList<>();
		List<String> removeKey = new ArrayList<>();
		final GridConnection conn = GridUtils.borrowConnection("_COMPUTING");
		IRemoteService<ListRegionService> srv = IBiz.remote(ListRegionService.class);
		List<RegionDefine> regionNames = srv.onServer(conn.getPool()).listNormalRegions();
		regionNames.forEach(regionDefine -> {
			String path = regionDefine.getFullPath();
			if(StringUtils.startsWith(path, "/cache")){
				pathList.add(path);
				if(!cacheRegion.containsKey(path)){
					cacheRegion.put(path, current);
				}else if(current - cacheRegion.get(path) > TEN_HOURS){
					PathUtil.deletePath("_COMPUTING", path);
					removeKey.add(path);
				}
			}
		});
		
		// Entries for paths missing from this listing are dropped too, such as regions removed
		// elsewhere.
		cacheRegion.forEach((path, time)->{
			if(!pathList.contains(path)){
				removeKey.add(path);
			}
		});
		
		// Removal waits until both passes finish, so neither loop changes the map it is reading.
		removeKey.forEach(cacheRegion::remove);
	}
}
