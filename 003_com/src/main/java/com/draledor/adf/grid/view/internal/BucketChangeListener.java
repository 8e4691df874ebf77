/*
 * Keeps the MappingStore index in step with the buckets of a partitioned mapping region held by
 * this member: pairs are removed when a bucket is removed, added when a bucket is created, and
 * re-added from local data when a bucket becomes primary. All callbacks share fullPath, which the
 * constructor sets and afterRegionCreate replaces. Each callback splits it with
 * ViewRegionHelper.paraseMappingFullPath into the first two arguments of each MappingStore call.
 * Each bucket key must be a String holding MappingKey JSON; any other key type throws
 * ClassCastException inside the loops.
 */
package com.draledor.adf.grid.view.internal;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionListenerAdapter;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.LocalDataSet;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.MappingStore;
import com.draledor.adf.grid.view.ViewRegionHelper;
import com.draledor.adf.grid.view.domain.MappingKey;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * bucket创建、删除或成为primary时维护映射索引
 */
public class BucketChangeListener extends PartitionListenerAdapter {


    private String fullPath;
    
    public BucketChangeListener(String fullPath) {
        this.fullPath = fullPath;
    }

    @Override
    public void afterRegionCreate(Region<?, ?> region) {
        // The region's own full path replaces the constructor value, and every later callback uses
        // it.
        this.fullPath = region.getFullPath();
        LogUtil.getCoreLog().debug("afterRegionCreate:{}",fullPath);
    }

    @Override
    public void afterBucketRemoved(int bucketId, Iterable<?> keys) {
        LogUtil.getCoreLog().info("afterBucketRemoved,fullPath:{},bucketId:{}",fullPath,bucketId);
        Iterator<?> it = keys.iterator();
        while(it.hasNext()){
            String key = (String) it.next();
            MappingKey mk = new MappingKey(key);
            String[] arr = ViewRegionHelper.paraseMappingFullPath(fullPath);
            // Example: key {"regionKey":"A1","viewKey":"V1"} leads to MappingStore.remove(arr[0],
            // arr[1], "A1", "V1").
            MappingStore.remove(arr[0], arr[1], mk.getRegionKey(), mk.getViewKey());
        }
    }

    @Override
    public void afterBucketCreated(int bucketId, Iterable<?> keys) {
        LogUtil.getCoreLog().info("afterBucketCreated,fullPath:{},bucketId:{}",fullPath,bucketId);
        Iterator<?> it = keys.iterator();
        while(it.hasNext()){
            String key = (String) it.next();
            MappingKey mk = new MappingKey(key);
            String[] arr = ViewRegionHelper.paraseMappingFullPath(fullPath);
            MappingStore.add(arr[0], arr[1], mk.getRegionKey(), mk.getViewKey());
        }
    }

    @Override
    public void afterPrimary(int bucketId) {
        //OK IT IS PRIMARY NOW
        
        Region r = CacheFactory.getAnyInstance().getRegion(fullPath);
        // For a region that is not partitioned, the method does nothing.
        if (PartitionRegionHelper.isPartitionedRegion(r)) {
            PartitionedRegion pr = (PartitionedRegion) r;
            Set<Integer> buckets = new HashSet<Integer>();
            buckets.add(bucketId);
            @SuppressWarnings("rawtypes")
            LocalDataSet set = new LocalDataSet(pr, buckets);
            Set<String> keySet = set.keySet();
            // An empty bucket is skipped without logging.
            if (keySet != null && keySet.size() > 0) {
                LogUtil.getCoreLog().info( "afterPrimary:{} KeySet size:{}",fullPath, keySet.size());
                Iterator<String> it = keySet.iterator();
                String[] arr = ViewRegionHelper.paraseMappingFullPath(fullPath);
                while (it.hasNext()) {
                    MappingKey mk = new MappingKey(it.next());
                    MappingStore.add(arr[0], arr[1], mk.getRegionKey(), mk.getViewKey());
                }
            }
        }
    }
    

}
