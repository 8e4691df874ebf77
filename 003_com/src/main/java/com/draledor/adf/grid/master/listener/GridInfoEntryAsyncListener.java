/*
 * Receives batches of async queue events and reacts only to entries of the grids region. A remove
 * drops that grid's dispatcher from GridInfoDispatcherManager. A created or updated RegionGrid
 * from this member's WAN area does one of two things: if the grid is not offline, it registers or
 * refreshes a dispatcher so the grid gets probed; if it is offline, all of the grid's regions are
 * marked inactive through RegionPathService. Events from other regions, other WAN areas or with
 * non-RegionGrid values are ignored.
 */
package com.draledor.adf.grid.master.listener;

import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEventListener;
import com.draledor.adf.grid.connect.domain.GridStatus;
import com.draledor.adf.grid.master.domain.RegionGrid;
import com.draledor.adf.grid.master.federal.FederalHostRegionHelper;
import com.draledor.adf.grid.master.listener.dispatch.GridInfoDispatcherManager;
import com.draledor.adf.grid.master.service.RegionPathService;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.List;

public class GridInfoEntryAsyncListener implements AsyncEventListener {
	/**
	 * Read once when the class loads; only grids whose WAN area equals this value are acted on.
	 */
	private static String wanArea = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_WAN_AREA);
	
	@Override
	public boolean processEvents(List<AsyncEvent> events) {
		LogUtil.getCoreLog().debug("GridInfoEntryAsyncListener invoke. AsyncEvents:{}", events);
		if(events != null){
			for(AsyncEvent event : events){
				processAsyncEvent(event);
			}
		}
		
		// Returning true tells the queue the whole batch is done, so events are not redelivered
		// even if a single event was ignored.
		return true;
	}

	private void processAsyncEvent(AsyncEvent event) {
		LogUtil.getCoreLog().debug("GridInfoEntryAsyncListener.start process AsyncEvent: {}, operation:{}",
				event, event.getOperation());
		String fullPath = event.getRegion().getFullPath();
		String gridRegionFullPath = FederalHostRegionHelper
				.getRegionPathWithPrefix(FederalHostRegionHelper.REGION_NAMES.GRIDS.name());
		
		if(gridRegionFullPath.equals(fullPath)){
			if(event.getOperation() == Operation.REMOVE){
				// The key of the grids region is taken to be the grid id, the same key the
				// dispatcher map uses.
				GridInfoDispatcherManager.remove((String)event.getKey());
				return;
			}
			Object value = event.getDeserializedValue();
			// A null value or a value of another type falls through with no action.
			if(value != null && value instanceof RegionGrid){
				RegionGrid grid = (RegionGrid)value;
				if(!wanArea.equals(grid.getWanArea())){
					return;
				}
				// This check and the next one are exclusive: a live grid goes to the dispatcher,
				// and an offline grid only has its regions deactivated.
				if(GridStatus.offline != grid.getStatus()){
					LogUtil.getCoreLog().debug("grid not offline. gridId:{},  start to roll.", grid.getGridId());
					GridInfoDispatcherManager.offer(grid.getGridId(), grid.getLocators(), grid.getStatus());
				}
				
				if(GridStatus.offline == grid.getStatus()){
					this.gridRegionsOffLine(grid.getGridId());
				}
			}
		}
			
	}

	@Override
	public void close() {
	}
	
	private void gridRegionsOffLine(String gridId){
		LogUtil.getCoreLog().debug("grid offline, all regions of grid {} inactive", gridId);
		RegionPathService service = ADFContext.getBean(RegionPathService.class);
		service.gridRegionsOffLine(gridId);
	}

}
