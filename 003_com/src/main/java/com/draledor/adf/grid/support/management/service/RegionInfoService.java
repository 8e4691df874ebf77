/*
 * Exposes server-side queries over the local cache: a listing of regions with per-region
 * attributes, a map of the disk stores those regions use, and a per-path logic-key flag.
 * findAllRegion and findAllDiskStore walk the same tree. They skip meta and runtime root regions,
 * report a root only when it has no subregions, and otherwise report only its leaf descendants.
 * Attribute maps are keyed by the name() of GmRegionAtr and GmDiskStoreAtr constants.
 */
package com.draledor.adf.grid.support.management.service;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DiskStore;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.HashMap;
import java.util.Set;

@RemoteService(value = RegionInfoService.RegionInfoService , securityCheckFlag = false)
public class RegionInfoService {
    public static final String RegionInfoService = "RegionInfoService";

    /**
     * Returns a map from region key to the attribute map built by makeRegionAttributes, covering
     * every leaf region under the non-meta, non-runtime roots.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public HashMap<String, Object> findAllRegion(){

        HashMap<String, Object> result = new HashMap<>();
        Set<Region<?, ?>> regions = CacheFactory.getAnyInstance().rootRegions();
        for (Region<?, ?> region : regions) {

            if (RegionHelper.isMetaRegion(region)) {
                continue;
            }

            if (RegionHelper.isRuntimeRegion(region)) {
                continue;
            }

            // subregions(true) returns all descendants at every depth, not only direct children.
            Set<Region<?, ?>> subRegions = region.subregions(true);
            // A childless root is keyed by getName() with no leading slash, while leaf subregions
            // are keyed by full path, so root "/orders" appears as "orders" and "/a/b" as "/a/b".
            if (subRegions.size() == 0) {
                result.put(region.getName(), makeRegionAttributes(region));
            }
            for (Region<?, ?> subr : subRegions) {
                // Only leaves are kept: for /a, /a/b and /a/b/c, /a/b has a direct child and is
                // skipped, and only /a/b/c is added.
                if (subr.subregions(false).size() == 0) {
                    result.put(subr.getFullPath(), makeRegionAttributes(subr));
                }

            }
        }
        return result;
    }
    /**
     * Builds one region's attribute map; fullPath, regionType and entrySize are always present,
     * while the other keys depend on the region's configuration.
     */
    private HashMap<String, Object> makeRegionAttributes(Region<?, ?> region) {
        HashMap<String, Object> attributes = new HashMap<>();

        attributes.put(GmRegionAtr.fullPath.name(), region.getFullPath());
        // The diskStoreName key is left out entirely when the region has no disk store set.
        if (region.getAttributes().getDiskStoreName() != null)
            attributes.put(GmRegionAtr.diskStoreName.name(), region.getAttributes().getDiskStoreName());
        // The user attribute is cast to RegionDefine_v3; when it is null, the Lucene and temporal
        // flags are omitted rather than reported as "0".
        RegionDefine_v3 define = (RegionDefine_v3) region.getUserAttribute();

        if (define != null) {
            attributes.put(GmRegionAtr.enableLucene.name(), define.isEnabledLucene() ? "1" : "0");
            attributes.put(GmRegionAtr.enableTemporal.name(), define.isEnabledTemporal() ? "1" : "0");
        }
        // Every region that is not a PartitionedRegion is labelled "replicated-region".
        if (region instanceof PartitionedRegion) {
            attributes.put(GmRegionAtr.regionType.name(), "partitioned-region");
        } else
            attributes.put(GmRegionAtr.regionType.name(), "replicated-region");

        // The entry count comes from Region.size() at the moment of the call.
        attributes.put(GmRegionAtr.entrySize.name(), region.size());
        return attributes;

    }

    /**
     * Collects the distinct disk stores referenced by the same leaf regions that findAllRegion
     * reports, keyed by disk store name.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public HashMap<String, HashMap<String, Object>> findAllDiskStore() {
        HashMap<String, HashMap<String, Object>> result = new HashMap<>();
        Set<Region<?, ?>> regions = CacheFactory.getAnyInstance().rootRegions();
        for (Region<?, ?> region : regions) {

            if (RegionHelper.isMetaRegion(region)) {
                continue;
            }

            if (RegionHelper.isRuntimeRegion(region)) {
                continue;
            }

            Set<Region<?, ?>> subRegions = region.subregions(true);
            if (subRegions.size() == 0) {
                String diskStoreName = region.getAttributes().getDiskStoreName();
                // containsKey makes each store be looked up once even when many regions share it.
                // A null result from makeDiskStoreAttributes is still stored, so that name maps to
                // null and is not retried.
                if (diskStoreName != null && !result.containsKey(diskStoreName)) {
                    result.put(diskStoreName, makeDiskStoreAttributes(diskStoreName));
                }
            }
            for (Region<?, ?> subr : subRegions) {
                if (subr.subregions(false).size() == 0) {
                    String diskStoreName = subr.getAttributes().getDiskStoreName();
                    if (diskStoreName != null && !result.containsKey(diskStoreName)) {
                        result.put(diskStoreName, makeDiskStoreAttributes(diskStoreName));
                    }
                }

            }
        }
        return result;
    }

    /**
     * Returns null for a null or empty name, for a store the cache cannot find, or when reading
     * its properties throws.
     */
    private HashMap<String, Object> makeDiskStoreAttributes(String diskStoreName) {

        if (diskStoreName == null || diskStoreName.isEmpty()) {
            return null;
        }
        try {
            // The cache is cast to GemFireCacheImpl because findDiskStore is called on that type.
            GemFireCacheImpl cache = (GemFireCacheImpl) CacheFactory.getAnyInstance();
            DiskStore diskStore = cache.findDiskStore(diskStoreName);
            if (diskStore == null) {
                return null;
            }
            HashMap<String, Object> diskStoreAttributes = new HashMap<>();

            diskStoreAttributes.put(GmDiskStoreAtr.name.name(), null == diskStore.getName() ? null : diskStore.getName());
            // Only the first disk directory and, on the next line, its size are reported, even if
            // the store has several directories.
            diskStoreAttributes.put(GmDiskStoreAtr.location.name(), null == diskStore.getDiskDirs()[0] ? null : diskStore.getDiskDirs()[0].getPath());
            diskStoreAttributes.put(GmDiskStoreAtr.maxSize.name(), diskStore.getDiskDirSizes()[0]);
            diskStoreAttributes.put(GmDiskStoreAtr.allowForceCompaction.name(), diskStore.getAllowForceCompaction());
            diskStoreAttributes.put(GmDiskStoreAtr.autoCompact.name(), diskStore.getAutoCompact());
            diskStoreAttributes.put(GmDiskStoreAtr.compactionThreshold.name(), diskStore.getCompactionThreshold());
            diskStoreAttributes.put(GmDiskStoreAtr.diskUsageCriticalPercentage.name(), diskStore.getDiskUsageCriticalPercentage());
            diskStoreAttributes.put(GmDiskStoreAtr.diskUsageWarningPercentage.name(), diskStore.getDiskUsageWarningPercentage());
            diskStoreAttributes.put(GmDiskStoreAtr.maxOplogSize.name(), diskStore.getMaxOplogSize());
            diskStoreAttributes.put(GmDiskStoreAtr.queueSize.name(), diskStore.getQueueSize());
            diskStoreAttributes.put(GmDiskStoreAtr.timeInterval.name(), diskStore.getTimeInterval());
            diskStoreAttributes.put(GmDiskStoreAtr.writeBufferSize.name(), diskStore.getWriteBufferSize());
            return diskStoreAttributes;

        } catch (Exception e) {
            LogUtil.getCoreLog().error("Find diskStore faild! diskStoreName=" + diskStoreName, e);
        }

        return null;
    }
    
    /**
     * Reports whether the region at path has its logic-key flag set in its RegionDefine_v3 user
     * attribute.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean enableLogicKey(String path){
        
        // Outside the server runtime the method answers false without looking up the region.
        if(!ADFRuntime.getRuntime().isServerSide()){
            return false;
        }
    
        Region<?, ?> region = RegionHelper.getRegion(path);
    
        if(null != region){
            Object o = region.getUserAttribute();
            // A region with no user attribute counts as having logic keys disabled.
            if(null != o){
                RegionDefine_v3 rd = (RegionDefine_v3) o;
                return rd.isEnableLogicKey();
            }
        }
    
        return false;
    }
    
}
