/*
 * Handles batches from a GemFire async event queue. It sorts GridObjectsMeta values into region
 * paths and remote-service names and registers the current grid with the master when a GRID meta
 * appears. It then registers the collected regions, followed by the collected services, in two
 * bulk calls for the current grid id. Returns true only when every attempted bulk registration
 * succeeds. Otherwise it returns false, after a five-second pause when an exception was thrown,
 * which the AsyncEventListener contract takes as a request to deliver the batch again.
 */
package com.draledor.adf.grid.manager.register;

import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEventListener;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.master.manager.MasterRegisterManager;
import com.draledor.adf.grid.master.service.HostRegionNotExist;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.security.data.GridObjectsMeta;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.utils.DomainConvertUtil;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class RegisterEntryAsyncListener  implements AsyncEventListener {
	/**
	 * Constant false, so every failure branch below returns false.
	 */
	private final static boolean passWithErrors = false;
	@Override
	public void close() {
		
	}

	@Override
	public boolean processEvents(List<AsyncEvent> events) {
		LogUtil.getCoreLog().debug("RegisterEntryAsyncListener invoke. AsyncEvents:{}",events);
		try{
			String gridId = ADFRuntime.getRuntime().currentGridId();
			List<String> regionPaths = new ArrayList<String>();
			List<String> serviceNames =new  ArrayList<String>();
						
			// Values that are not GridObjectsMeta, and metas of other object types, are skipped.
			for(AsyncEvent event : events) {
				Object value =  event.getDeserializedValue();
				if (value instanceof GridObjectsMeta) {
					GridObjectsMeta meta = (GridObjectsMeta)value;
					if (GridObjectType.REGION == meta.getObjectType()) {
						regionPaths.add(meta.getObjectName());
					} else if (GridObjectType.REMOTE_SERVICE == meta.getObjectType()) {
						serviceNames.add(meta.getObjectName());
					} else if (GridObjectType.GRID == meta.getObjectType()) {
						//将当前grid注册到master.
						GridInfo info = DomainConvertUtil.makeGridInfo();
						// Runs once per GRID event inside the loop, and its result is not checked.
						MasterRegisterManager.getInstance().registerRegionGrid(info);
					}
				}
			}
			
			//注册当前地理区域的所管理的注册区域到其主方中心.
			if (regionPaths.size() > 0) {
				// If this fails the method returns at once, so services from the same batch are
				// not attempted.
				boolean registeredRegions = MasterRegisterManager.getInstance().registerRegionPaths(gridId, regionPaths); 
				if(!registeredRegions){
					LogUtil.getCoreLog().error("Register regions:{} to master grid failed.", regionPaths);
					if (passWithErrors) {
						return true;
					}
					return false;
				} else {
					LogUtil.getCoreLog().info("Register regions:{} to master grid success.", regionPaths);
				}
				
			}
			
			//注册当前地理区域的所管理的远程服务到其主方中心.
			if (serviceNames.size() > 0) {
				boolean registeredServices = MasterRegisterManager.getInstance().registerRemoteServices(gridId,serviceNames);
				if(registeredServices){
					LogUtil.getCoreLog().info("Register remote servies:{} to master grid success.", serviceNames);
				}else{
					LogUtil.getCoreLog().error("Register remote services:{} to master grid failed.", serviceNames);
					if (passWithErrors) {
						return true;
					}
					return false;
				}
			}
			return true;
		}catch(HostRegionNotExist e){
			// Sleeps on the dispatching thread before returning, which delays the next delivery of
			// this batch.
			LogUtil.getCoreLog().warn("HOST REGION initializing,wait 5 seconds.");
			Util.sleep(5000);
			if (passWithErrors) {
				return true;
			}
			return false;
		}catch(Exception e){
			LogUtil.getCoreLog().error("Exception occur on async queue,wait 5 seconds",e);
			Util.sleep(5000);
			if (passWithErrors) {
				return true;
			}
			return false;
		}
		
		
	}
	
	

}
