/*
 * Deployable manager that keeps the inherited service map unchanged and adds three static listener
 * instances: a cache listener, a cache writer and a partition listener, each created once when the
 * class loads.
 */
package com.draledor.adf.grid.manager.hotdeploy;

import com.gemstone.gemfire.cache.CacheListener;
import com.gemstone.gemfire.cache.CacheWriter;
import com.draledor.adf.grid.support.listener.ADFCacheListenerImpl;
import com.draledor.adf.grid.support.listener.ADFCacheWriterImpl;
import com.draledor.adf.grid.support.listener.AdfPartitionListenerImpl;

public class ADFInternalHDeployManager extends AbstractDeployableManager {
    public static CacheListener cacheListenerImpl = new ADFCacheListenerImpl();
    public static CacheWriter cacheWriterImpl = new ADFCacheWriterImpl();
    public static IAdfPartitionListener partitionListenerImpl = new AdfPartitionListenerImpl();
}
