/*
 * A GemFire cache listener that passes each region and entry callback on to whatever object the
 * static field ADFInternalHDeployManager.cacheListenerImpl holds at the time of the event. When
 * that field is null the callback is skipped. The three region callbacks also log the region's
 * full path at debug level, even when there is no delegate; the entry callbacks only delegate.
 */
package com.draledor.adf.grid.support.listener;

import com.gemstone.gemfire.cache.EntryEvent;
import com.gemstone.gemfire.cache.RegionEvent;
import com.gemstone.gemfire.cache.util.CacheListenerAdapter;
import com.draledor.adf.grid.manager.hotdeploy.ADFInternalHDeployManager;
import com.draledor.adf.grid.utils.LogUtil;

public class ADFCacheListener extends  CacheListenerAdapter {
	@Override
	public void afterRegionCreate(RegionEvent event) {
		// The field is read on every event, so replacing the object in ADFInternalHDeployManager
		// changes behaviour for the next event without re-registering this listener.
		if (ADFInternalHDeployManager.cacheListenerImpl != null) 
			ADFInternalHDeployManager.cacheListenerImpl.afterRegionCreate(event);
		// The log runs after delegation, so an exception thrown by the delegate skips it.
		LogUtil.getCoreLog().debug("Region:{} created",event.getRegion().getFullPath());
	}

	@Override
	public void afterRegionLive(RegionEvent event) {
		if (ADFInternalHDeployManager.cacheListenerImpl != null) 
			ADFInternalHDeployManager.cacheListenerImpl.afterRegionLive(event);
		LogUtil.getCoreLog().debug("Region:{} live",event.getRegion().getFullPath());
	}

	@Override
	public void afterRegionDestroy(RegionEvent event) {
		if (ADFInternalHDeployManager.cacheListenerImpl != null) 
			ADFInternalHDeployManager.cacheListenerImpl.afterRegionDestroy(event);
		LogUtil.getCoreLog().debug("Region:{} destroyed",event.getRegion().getFullPath());
	}

	@Override
	public void afterCreate(EntryEvent event) {
		if (ADFInternalHDeployManager.cacheListenerImpl != null ) 
			ADFInternalHDeployManager.cacheListenerImpl.afterCreate(event);
		return;
	}

	@Override
	public void afterUpdate(EntryEvent event) {
		if (ADFInternalHDeployManager.cacheListenerImpl != null ) 
			ADFInternalHDeployManager.cacheListenerImpl.afterUpdate(event);
		return;
	}

	@Override
	public void afterDestroy(EntryEvent event) {
		if (ADFInternalHDeployManager.cacheListenerImpl != null ) 
			ADFInternalHDeployManager.cacheListenerImpl.afterDestroy(event);
		return;
	}


	
}
