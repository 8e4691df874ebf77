/*
 * Creates, on a server member, the grid regions the compute layer stores its records in.
 * checkMetaRegions first makes sure a replicated parent region named by the prefix exists. It then
 * adds each missing meta region from the map as a persistent replicated subregion of that parent,
 * with the map value as the entry time-to-live. checkRoutingRegion creates a partitioned region at
 * the given path if none exists, and reports the outcome as a text message instead of throwing.
 */
package com.draledor.adf.curation.grid;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.ExpirationAction;
import com.gemstone.gemfire.cache.ExpirationAttributes;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionFactory;
import com.gemstone.gemfire.cache.RegionShortcut;
import com.gemstone.gemfire.cache.Scope;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.manager.gemfire.DiskstoreManager;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Map;

import org.springframework.data.gemfire.PartitionAttributesFactoryBean;

@RemoteService(ICCacheSchemaService.ID)
public class CCacheSchemaService {
    /**
     * Root name shared by the meta region paths that CCacheUtils builds, such as "/_COMPUTE/job".
     */
    public static final String prefix = "_COMPUTE";

    @RemoteMethod
    public String checkMetaRegions(Map<String, Integer> metaRegionNames) {
        Cache cc = CacheFactory.getAnyInstance();
        // The disk store is found or created once, before the loop, so every new meta region
        // persists to the same store.
        String dn = DiskstoreManager.findOrCreateDiskStore("/" + prefix + "/meta", 1024);
        Region parent0 = cc.getRegion(prefix);
        // A missing parent is created as a plain replicated region, not a persisted one.
        if (parent0 == null) {
            parent0 = cc.createRegionFactory(RegionShortcut.REPLICATE).create(prefix);
        }
        // Copied into a local that is never reassigned so the lambda below can capture it; parent0
        // itself is reassigned above.
        Region parent = parent0;

        metaRegionNames.entrySet().stream().forEach(e -> {
            String name = e.getKey();
            // Existence is checked by the full key path, so a region that is already there keeps
            // whatever attributes it has.
            Region r = cc.getRegion(name);
            if (r == null) {
                RegionFactory rf = cc.createRegionFactory();
                rf.setDataPolicy(DataPolicy.PERSISTENT_REPLICATE);
                rf.setDiskStoreName(dn);
                rf.setDiskSynchronous(false);
                // Only the text after the last '/' becomes the subregion name: "/_COMPUTE/job"
                // gives "job" under the parent. A name without '/' gives -1 here, so the whole
                // name is used.
                int n = name.lastIndexOf('/');
                String sub = name.substring(n + 1, name.length());
                // The map value is the entry time-to-live in seconds, after which entries are
                // destroyed; for example, 604800 keeps job entries for seven days.
                ExpirationAttributes expire = new ExpirationAttributes(e.getValue(), ExpirationAction.DESTROY);
                rf.setEntryTimeToLive(expire);
                rf.setScope(Scope.DISTRIBUTED_ACK);
                rf.setDiskSynchronous(false);
                rf.createSubregion(parent, sub);
            }

        });
        // The result is always empty, so callers learn nothing about which regions were created.
        return "";
    }

    @RemoteMethod
    public String checkRoutingRegion(String routingPath) {
        Cache cc = CacheFactory.getAnyInstance();
        Region r = cc.getRegion(routingPath);
        // An existing region at the path is left untouched, whatever its attributes.
        if (r == null) {
            try {
                RegionFactory rf = cc.createRegionFactory();
                rf.setDataPolicy(DataPolicy.PARTITION);
                PartitionAttributesFactoryBean paFactory = new PartitionAttributesFactoryBean();
                // With zero redundant copies, each bucket of the routing region lives on one
                // member only.
                paFactory.setRedundantCopies(0);
                paFactory.setTotalNumBuckets(113);
                rf.setPartitionAttributes(paFactory.getObject());
                rf.create(routingPath);
            } catch (Exception e) {
                // Any creation failure is logged and turned into a "fail" message rather than
                // rethrown.
                LogUtil.getCoreLog().error("checkRoutingRegion error:{}", e);
                return "create routing path " + routingPath + " fail";
            }
            return "create routing path " + routingPath + " success!";
        }
        return "already exist:" + routingPath;
    }
}
