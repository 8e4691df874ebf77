/*
 * When the LUCENE_AUTO_RECOVER setting is on, a bucket that becomes primary has its index data
 * resynchronized, and a removed bucket has its index data cleared. The setting is read on each
 * call. Bucket creation triggers nothing.
 */
package com.draledor.adf.grid.support.listener;

import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.manager.hotdeploy.ADFHotDeploy;
import com.draledor.adf.grid.manager.hotdeploy.IAdfPartitionListener;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;

@ADFHotDeploy
public class AdfPartitionListenerImpl implements IAdfPartitionListener {

	@Override
	public void afterPrimary(String path, int bucketId) {
		boolean autoRecover = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.LUCENE_AUTO_RECOVER);
		if (autoRecover) {
			ADFContext.getBean(IIndexerProvider.class).synchronizeBucketData(path, bucketId);
		}
	}

	@Override
	public void afterBucketRemoved(String path, int bucketId, Iterable<?> keys) {
		boolean autoRecover = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.LUCENE_AUTO_RECOVER);
		if (autoRecover) {
			ADFContext.getBean(IIndexerProvider.class).clearBucketData(path, bucketId);
		}
	}

	@Override
	public void afterBucketCreated(String path, int bucketId, Iterable<?> keys) {
		
	}
	
}
