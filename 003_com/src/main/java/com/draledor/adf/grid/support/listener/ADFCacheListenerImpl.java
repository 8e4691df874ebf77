/*
 * Holds the listener logic that runs for region creation and entry destruction. A static block
 * registers a queue dispatcher under PATH_REGION_INIT with RegionInitProcessor. afterRegionCreate
 * only enqueues the region's path, so the metadata update and Lucene MBean registration run later
 * on the queue's worker instead of inside the cache callback. afterDestroy stores the old value's
 * serialized bytes in the callback parameter, unless CacheWriterSwitch has turned the region's
 * path off. The remaining callbacks do nothing.
 */
package com.draledor.adf.grid.support.listener;

import com.gemstone.gemfire.cache.EntryEvent;
import com.gemstone.gemfire.cache.RegionEvent;
import com.gemstone.gemfire.cache.util.CacheListenerAdapter;
import com.gemstone.gemfire.internal.cache.EntryEventImpl;
import com.draledor.adf.grid.data.ADFCallbakParam;
import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.indexer.lucene.AdfLuceneHelper;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.manager.hotdeploy.ADFHotDeploy;
import com.draledor.adf.grid.manager.register.LocalRegisterManager;
import com.draledor.adf.grid.master.domain.ValidStatus;
import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

@ADFHotDeploy
public class ADFCacheListenerImpl extends CacheListenerAdapter {
	/**
	 * Queue name shared by the static registration and the offer in afterRegionCreate; both must
	 * use the same key.
	 */
	private static final String PATH_REGION_INIT = "PATH_REGION_INIT";
	static {
		// Runs once when the class is loaded, so the dispatcher exists before any instance can
		// receive afterRegionCreate.
		MemQueueManager.initQueueDispatcher(PATH_REGION_INIT, new RegionInitProcessor());
	}
	
	/**
	 * Marks the region VALID in the system meta, then registers a Lucene indexer MBean only when
	 * LUCENE_STATISTIC is on, a region definition exists and Lucene is enabled for it. A null
	 * definition skips the registration.
	 */
	static class RegionInitProcessor implements MemQueueListener<String> {
		@Override
		public void process(String fullPath) {
			//更新系统META
			LocalRegisterManager.getInstance().updateRegion(fullPath, ValidStatus.VALID, true);
			LogUtil.getCoreLog().info("Region {} with status=VALID updated on meta /_ADF/GRID_OBJECTS_META", fullPath);
			//注册lucene
			RegionDefine_v3 def = RegionHelper.getRegionDefine(fullPath);
			//更新统计的信息
			if (ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.LUCENE_STATISTIC)
					&& def != null
					&& def.isEnabledLucene()) {
				MBeanUtil.registerLuceneIndexerMbean(fullPath);	
			}
		}
	}
	
	@Override
	public void afterRegionCreate(RegionEvent event) {
		String path = event.getRegion().getFullPath();
		
		//置DB状态有效
		MemQueueManager.offer(PATH_REGION_INIT, path);
		
		//force recaculate existing buckets
		AdfLuceneHelper.getExistingBuckets(path);
	}
	
	@Override
	public void afterRegionLive(RegionEvent event) {
	}
	
	@Override
	public void afterRegionDestroy(RegionEvent event) {
	}

	@Override
	public void afterCreate(EntryEvent event) {
		return;
	}

	@Override
	public void afterUpdate(EntryEvent event) {
		return;
	}

	/*
	 * 客户自己实现CacheListener时，负责传递OldValue
	 */
	@Override
	public void afterDestroy(EntryEvent event) {
		// Paths switched off through CacheWriterSwitch get no old-value capture.
		if (CacheWriterSwitch.disableWrite(event.getRegion().getFullPath()) ) {
			return;
		}
		ADFCallbakParam param = ADFCallbakParam.getADFCallbakParam(event);
		// The already serialized form is preferred so the old value is not serialized again; the
		// object form is serialized only as a fallback, and with neither present the parameter is
		// left unchanged.
		if (event.getSerializedOldValue() != null) {
			param.setSerializedOldValue(event.getSerializedOldValue().getSerializedValue());
		} else if (event.getOldValue() != null) {
			byte[] bytes = EntryEventImpl.serialize(event.getOldValue());
			param.setSerializedOldValue(bytes);
		}
		return;
	}
}
