/*
 * Keeps a shared, static map from grid id to GridInfoDispatcher and, on the master grid, runs a
 * sweep every ten minutes that probes each grid. The async event listener calls offer and remove
 * as grid records change. The sweep first checks whether this member's grid-info async queue is
 * the primary. On a secondary it empties the map, so only the primary probes. On the primary it
 * fills an empty map from GridService for this WAN area and then calls checkStatus on every
 * dispatcher.
 */
package com.draledor.adf.grid.master.listener.dispatch;

import com.gemstone.gemfire.cache.asyncqueue.AsyncEventQueue;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.google.common.collect.Maps;
import com.draledor.adf.grid.connect.domain.GridStatus;
import com.draledor.adf.grid.master.domain.RegionGrid;
import com.draledor.adf.grid.master.service.GridService;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GridInfoDispatcherManager {
	private static String wanArea = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_WAN_AREA);
	private static boolean isMaster = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.AS_MASTER_GRID);
	/**
	 * Ten threads are pooled, but start schedules a single task, so sweeps run one after another.
	 */
	private static ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(10);
	private static AtomicBoolean scheduleStarted = new AtomicBoolean(
            false);
	
	/**
	 * A concurrent map, because listener threads write it while the scheduler thread iterates and
	 * clears it.
	 */
	private static Map<String, GridInfoDispatcher> dispatcherMap = Maps.newConcurrentMap();
	
	public static void remove(String gridId){
		dispatcherMap.remove(gridId);
	}
	
	public static void offer(String gridId, String locators, GridStatus status){
		LogUtil.getCoreLog().debug("GridInfoDispatcherManager. offer gridId:{} locators:{} status:{}",
				gridId, locators, status);
		
		// For a known grid only the locators are replaced and the offline count reset; the passed
		// status is not applied, so its stored status stays as it was.
		GridInfoDispatcher existing = dispatcherMap.get(gridId);
		if(existing != null){
			LogUtil.getCoreLog().debug("GridInfoDispatcherManager. update gridId:{} locators:{} status:{}",
					gridId, locators, status);
			GridInfoDispatcher dispatcher = existing;
			dispatcher.updateLocators(locators);
			dispatcherMap.put(gridId, dispatcher);
		}else{
			LogUtil.getCoreLog().debug("GridInfoDispatcherManager. add gridId:{} locators:{} status:{}",
					gridId, locators, status);
			GridInfoDispatcher dispatcher = new GridInfoDispatcher(gridId, locators);
			dispatcher.setStatus(status);
			dispatcherMap.put(gridId, dispatcher);
		}
	}
	
	private static void initDispatchers(){
		LogUtil.getCoreLog().debug("start to initDispatchers");
		// The map is filled only when it is empty, so events already offered are not overwritten
		// by the stored list.
		if(!dispatcherMap.isEmpty()){
			return;
		}
		
		GridService service =  ADFContext.getBean(GridService.class);
		if(service != null){
			List<RegionGrid> grids = service.listGridNameByWanArea(wanArea);
			LogUtil.getCoreLog().debug("init dispathchers , grids.size:{}", grids.size());
			for(RegionGrid grid : grids){
				LogUtil.getCoreLog().debug("init dispathchers , grid :{}", grid);
				offer(grid.getGridId(), grid.getLocators(), grid.getStatus());
			}
		}
	}
	
	public static void start(){
		// scheduleStarted keeps a repeated start from adding a second periodic task; on a
		// non-master member start does nothing.
		if(isMaster && !scheduleStarted.get()){
			LogUtil.getCoreLog().debug("GridInfoDispatcherManager. Started.");
			// The first sweep runs immediately, then every ten minutes.
			scheduledExecutorService.scheduleAtFixedRate(new OffLineRunable(), 0, 10, TimeUnit.MINUTES);
			scheduleStarted.set(true);
		}
	}
	
	private static class OffLineRunable implements Runnable{

		@Override
		public void run() {
			try {
				GemFireCacheImpl cache = GemFireCacheImpl.getExisting();
				// The queue is looked up by this exact id; if it does not exist, both branches are
				// skipped and nothing is probed.
				AsyncEventQueue asyncEventQueue = cache.getAsyncEventQueue("_aq_master_gird_info_entry");
				// A member that lost the primary role drops its dispatchers, and a later sweep
				// rebuilds them if it becomes primary again.
				if(asyncEventQueue != null && !asyncEventQueue.isPrimary() && !dispatcherMap.isEmpty()){
					dispatcherMap.clear();
				}
			
				if(asyncEventQueue != null && asyncEventQueue.isPrimary()){
					if(dispatcherMap.isEmpty()){
						initDispatchers();
					}
				
					if(!dispatcherMap.isEmpty()){
						// The iteration is weakly consistent: grids offered or removed during a
						// sweep may or may not be visited in it.
						Iterator<GridInfoDispatcher> it = dispatcherMap.values().iterator();
						while(it.hasNext()){
							GridInfoDispatcher dispatcher = it.next();
							dispatcher.checkStatus();
						}
					}
				}
			} catch (RuntimeException e) {
				LogUtil.getCoreLog().error("GridInfoDispatcherManager. check dispatchers error", e);
			}
		}
		
	}
}
