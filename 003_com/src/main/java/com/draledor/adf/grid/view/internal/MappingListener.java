/*
 * Cache listener on a mapping region that turns its entry keys into MappingStore index pairs:
 * creates and updates add the key's region and view pair, destroys remove it, and region creation
 * loads every key already present. Each key is parsed as MappingKey JSON, and the region's full
 * path is split by ViewRegionHelper.paraseMappingFullPath into the first two MappingStore
 * arguments. Entry values are never read.
 */
package com.draledor.adf.grid.view.internal;

import com.gemstone.gemfire.cache.EntryEvent;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionEvent;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.cache.util.CacheListenerAdapter;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.MappingStore;
import com.draledor.adf.grid.view.ViewRegionHelper;
import com.draledor.adf.grid.view.domain.MappingKey;

import java.util.Iterator;
import java.util.Set;

/**
 * 映射索引Region的事件监听器
 * 
 *
 */
public class MappingListener extends CacheListenerAdapter<String, Object> {

    @Override
    public void afterCreate(EntryEvent<String, Object> event) {
        createIndex(event.getRegion().getFullPath(), event.getKey());
    }

    @Override
    public void afterRegionCreate(RegionEvent<String, Object> event) {
        super.afterRegionCreate(event);
        LogUtil.getCoreLog().info("afterRegionCreate:{}", event.getRegion().getFullPath());
        Region r = event.getRegion();
        if (PartitionRegionHelper.isPartitionedRegion(r)) {
            // For a partitioned region only the data hosted on this member is indexed, so each
            // member builds the index for its own share.
            r = PartitionRegionHelper.getLocalData(r);
        }
        Set<String> keySet = r.keySet();
        if (keySet != null && keySet.size() > 0) {
            LogUtil.getCoreLog().info("{} KeySet size:{}", event.getRegion().getFullPath(), keySet.size());
            Iterator<String> it = keySet.iterator();
            String fullPath = event.getRegion().getFullPath();
            String[] arr = ViewRegionHelper.paraseMappingFullPath(fullPath);
            while (it.hasNext()) {
                MappingKey mk = new MappingKey(it.next());
                MappingStore.add(arr[0], arr[1], mk.getRegionKey(), mk.getViewKey());
            }
        }
    }

    @Override
    public void afterUpdate(EntryEvent<String, Object> event) {
        // The pair lives in the key, not the value, so an update adds the same pair as the
        // original create.
        createIndex(event.getRegion().getFullPath(), event.getKey());
    }

    /**
     * 更新索引
     * 
     * @param fullPath
     * @param key
     */
    private void createIndex(String fullPath, String key) {
        MappingKey mk = new MappingKey(key);
        String[] arr = ViewRegionHelper.paraseMappingFullPath(fullPath);
        MappingStore.add(arr[0], arr[1], mk.getRegionKey(), mk.getViewKey());
    }

    @Override
    public void afterDestroy(EntryEvent<String, Object> event) {
        deleteIndex(event.getRegion().getFullPath(), event.getKey());
    }

    /**
     * 删除索引
     * 
     * @param fullPath
     * @param key
     */
    private void deleteIndex(String fullPath, String key) {
        // Parses the key the same way as createIndex, so the removed pair matches the one that was
        // added.
        MappingKey mk = new MappingKey(key);
        String[] arr = ViewRegionHelper.paraseMappingFullPath(fullPath);
        MappingStore.remove(arr[0], arr[1], mk.getRegionKey(), mk.getViewKey());
    }

}
