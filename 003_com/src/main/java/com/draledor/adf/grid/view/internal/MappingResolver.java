/*
 * Chooses the routing object that places an entry of a mapping region in a partition. Non-String
 * keys and keys without a region key route by themselves. Otherwise routing uses the region key,
 * or a key that genResolverKey builds from the resolver columns. Those columns are loaded from the
 * region definition whenever hasResolverColumns rejects the current value.
 */
package com.draledor.adf.grid.view.internal;

import com.gemstone.gemfire.cache.EntryOperation;
import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.gemfire.ADFPartitionResolver;
import com.draledor.adf.grid.view.ViewRegionHelper;
import com.draledor.adf.grid.view.domain.MappingKey;

/**
 * 映射索引Region的Partition路由控制器
 * 
 */
public class MappingResolver extends ADFPartitionResolver {

    /**
     * Starts as an empty array; null means the region definition had no columns, so the region key
     * is used directly.
     */
    private String[] resolverColumns = new String[0];

    @Override
    public Object getRoutingObject(EntryOperation op) {
        if (!(op.getKey() instanceof String)) {// UserRegion
            return op.getKey();
        }
        MappingKey mk = new MappingKey((String) op.getKey());
        if (mk.getRegionKey() == null) { // Mapping region need to use default
                                         // strategy
            return op.getKey();
        }
        if (resolverColumns == null) { // use default partition strategy
            return mk.getRegionKey();
        }

        String[] columns = resolverColumns;

        /**
         * 配置未加载时,尝试从Region定义再加载一次
         */
        if (!hasResolverColumns(columns)) {

            String fullPath = op.getRegion().getFullPath();
            String[] arr = ViewRegionHelper.paraseMappingFullPath(fullPath);
            String regionPath = arr[1];
            Region r = RegionHelper.getRegion(regionPath);
            // The region's user attribute must be a RegionDefine_v3; its columns, or null, are
            // cached in the field for later calls.
            RegionDefine_v3 def = (RegionDefine_v3) r.getUserAttribute();
            if (def.getResolverColumns() != null) {
                columns = def.getResolverColumns();
                this.resolverColumns = columns;
            } else {
                this.resolverColumns = null;
            }
        }

        String key = (String) mk.getRegionKey();
        String resolverKey = genResolverKey(columns, key);
        // A null result from genResolverKey falls back to the region key.
        if (resolverKey != null) {
            return resolverKey;
        }
        return mk.getRegionKey();
    }

    public String getName() {
        return null;
    }

    public String[] getResolverColumns() {
        return resolverColumns;
    }

    public void setResolverColumns(String[] resolverColumns) {
        this.resolverColumns = resolverColumns;
    }

    public void close() {
    }
}
