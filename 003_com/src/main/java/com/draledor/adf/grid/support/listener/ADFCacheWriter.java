/*
 * A GemFire cache writer that forwards before-create, before-update and before-destroy to
 * ADFInternalHDeployManager.cacheWriterImpl when that field is set, and otherwise lets the
 * operation go ahead. A CacheWriterException thrown by the delegate propagates out of the writer,
 * and GemFire then aborts that cache operation.
 */
package com.draledor.adf.grid.support.listener;

import com.gemstone.gemfire.cache.CacheWriterException;
import com.gemstone.gemfire.cache.EntryEvent;
import com.gemstone.gemfire.cache.util.CacheWriterAdapter;
import com.draledor.adf.grid.manager.hotdeploy.ADFInternalHDeployManager;

public class ADFCacheWriter extends CacheWriterAdapter {

	@Override
	public void beforeCreate(EntryEvent event) throws CacheWriterException {
		if (ADFInternalHDeployManager.cacheWriterImpl != null) 
			ADFInternalHDeployManager.cacheWriterImpl.beforeCreate(event);
		return;
	}

	@Override
	public void beforeUpdate(EntryEvent event) throws CacheWriterException {
		if (ADFInternalHDeployManager.cacheWriterImpl != null) 
			ADFInternalHDeployManager.cacheWriterImpl.beforeUpdate(event);
		return;
	}

	@Override
	public void beforeDestroy(EntryEvent event) throws CacheWriterException {
		if (ADFInternalHDeployManager.cacheWriterImpl != null) 
			ADFInternalHDeployManager.cacheWriterImpl.beforeDestroy(event);
	}
}
