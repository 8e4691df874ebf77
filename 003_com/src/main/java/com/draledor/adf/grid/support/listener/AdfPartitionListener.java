/*
 * A partition listener bound to a single region. afterRegionCreate records the region's full path,
 * and each later bucket callback passes that path and the bucket id to
 * ADFInternalHDeployManager.partitionListenerImpl. Forwarding happens only when that delegate is
 * set and the meta service reports the PARTITIONLISTENER processor as enabled. That enabled check
 * is made again on every callback, so turning it on or off applies to the next bucket event.
 */
package com.draledor.adf.grid.support.listener;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionListener;
import com.draledor.adf.grid.data.MetaServiceFactory;
import com.draledor.adf.grid.data.schema.ProcessorTypes;
import com.draledor.adf.grid.manager.hotdeploy.ADFInternalHDeployManager;
import com.draledor.adf.grid.utils.LogUtil;

public class AdfPartitionListener implements PartitionListener {
	/**
	 * Null until afterRegionCreate sets it; the bucket callbacks log and forward whatever value it
	 * holds.
	 */
	private String path;
	
	public void afterPrimary(int bucketId) {
		LogUtil.getCoreLog().debug("path:{},bucket:{} become primary!!!", path,bucketId);
		// The meta service is queried even when no delegate is set, because the flag is computed
		// before the null check.
		boolean open = MetaServiceFactory.createMetaService().aqProcessorEnabled(ProcessorTypes.PARTITIONLISTENER);
		if (ADFInternalHDeployManager.partitionListenerImpl != null && open) 
			ADFInternalHDeployManager.partitionListenerImpl.afterPrimary(path, bucketId);
	}

	@Override
	public void afterRegionCreate(Region<?, ?> paramRegion) {
		path = paramRegion.getFullPath();
		LogUtil.getCoreLog().debug("path:{} create!!!", path);
	}

	@Override
	public void afterBucketRemoved(int bucketId, Iterable<?> keys) {
		LogUtil.getCoreLog().debug("path:{},bucket:{} remove!!!", path,bucketId);
		boolean open = MetaServiceFactory.createMetaService().aqProcessorEnabled(ProcessorTypes.PARTITIONLISTENER);
		if (ADFInternalHDeployManager.partitionListenerImpl != null && open) 
			ADFInternalHDeployManager.partitionListenerImpl.afterBucketRemoved(path, bucketId, keys);
	}

	@Override
	public void afterBucketCreated(int bucketId, Iterable<?> keys) {
		LogUtil.getCoreLog().debug("path:{},bucket:{} create!!!", path,bucketId);
		boolean open = MetaServiceFactory.createMetaService().aqProcessorEnabled(ProcessorTypes.PARTITIONLISTENER);
		if (ADFInternalHDeployManager.partitionListenerImpl != null && open) 
			ADFInternalHDeployManager.partitionListenerImpl.afterBucketCreated(path, bucketId, keys);
	}
	
}
