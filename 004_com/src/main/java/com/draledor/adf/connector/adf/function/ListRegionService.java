/*
 * Remote service that lists the leaf regions of the local cache as RegionDefine objects. Both list
 * methods walk the root regions and keep those the helper accepts as normal or host regions. For
 * each kept root they add the root itself when it has no subregions, and otherwise add every
 * descendant that has no direct children. getOrCreateRegionDefine reuses a RegionDefine stored as
 * the region's user attribute, or builds a new one, and stamps the region's full path on it.
 */
package com.draledor.adf.connector.adf.function;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.data.RegionDefine;
import com.draledor.adf.grid.manager.RegionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RemoteService(value = ListRegionService.ID, securityCheckFlag = false)
public class ListRegionService {
    public static final String ID = "/adf/connector/adf/ListRegionService";

    public Cache getCache() {
        return CacheFactory.getAnyInstance();
    }

    @RemoteMethod
    public List<RegionDefine> listNormalRegions() {
        List<RegionDefine> regionNames = new ArrayList<>();
        for (Region<?, ?> region : getCache().rootRegions()) {
            if (!RegionHelper.isNormalRegion(region)) {
                continue;
            }
            // subregions(true) returns all descendants at every depth, not only the direct
            // children, so leaves nested deep in the tree are found.
            Set<Region<?, ?>> subRegions = region.subregions(true);
            if (subRegions.size() == 0) {
                RegionDefine def = getOrCreateRegionDefine(region);
                regionNames.add(def);
            }
            for (Region<?, ?> subr : subRegions) {
                // Only descendants with no direct children are added, so intermediate regions
                // never appear in the result.
                if (subr.subregions(false).size() == 0) {
                    RegionDefine def = getOrCreateRegionDefine(subr);
                    regionNames.add(def);
                }
            }
        }
        return regionNames;
    }

    @RemoteMethod
    public List<RegionDefine> listHostRegions() {
        List<RegionDefine> regionNames = new ArrayList<>();

        // Same walk as listNormalRegions; only the root filter differs.
        for (Region<?, ?> region : getCache().rootRegions()) {
            if (!RegionHelper.isHostRegion(region)) {
                continue;
            }
            Set<Region<?, ?>> subRegions = region.subregions(true);
            if (subRegions.size() == 0) {
                RegionDefine def = getOrCreateRegionDefine(region);
                regionNames.add(def);
            }
            for (Region<?, ?> subr : subRegions) {
                if (subr.subregions(false).size() == 0) {
                    RegionDefine def = getOrCreateRegionDefine(subr);
                    regionNames.add(def);
                }
            }
        }
        return regionNames;
    }

    /**
     * A stored definition is changed in place, so each call overwrites its full path on the object
     * held by the region.
     */
    public static final RegionDefine getOrCreateRegionDefine(Region r) {
        RegionDefine def = null;
        if (r != null && r.getUserAttribute() != null && r.getUserAttribute() instanceof RegionDefine) {
            def = (RegionDefine) r.getUserAttribute();
            def.setFullPath(r.getFullPath());
        } else {
            def = new RegionDefine();
            def.setFullPath(r.getFullPath());
        }
        return def;
    }
}
