/*
 * Finds or creates the GemFire regions behind the view feature, all under the "_ADFVIEW" root.
 * These are the persistent replicated META and JOINS regions, the VIEW_LOGIC region and one
 * mapping region per view/source region pair. A mapping region copies the data policy of its
 * source region; for a partitioned source it is colocated with it, with the same bucket count and
 * redundancy, and carries a MappingListener and a BucketChangeListener. Mapping names encode both
 * paths by turning "/" into "|" and joining them with "#", and paraseMappingFullPath reverses
 * that. The first getViewMetaRegion call caches the META region in the singleton and enables the
 * VIEW processor when no setting is stored.
 */
package com.draledor.adf.grid.view;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.CacheListener;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.PartitionAttributes;
import com.gemstone.gemfire.cache.PartitionAttributesFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionFactory;
import com.gemstone.gemfire.cache.partition.PartitionListener;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.grid.data.MetaRegionHelper;
import com.draledor.adf.grid.data.MetaServiceFactory;
import com.draledor.adf.grid.data.MetaTypes;
import com.draledor.adf.grid.data.schema.ProcessorTypes;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.manager.gemfire.DiskstoreManager;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.domain.ViewLogicValue;
import com.draledor.adf.grid.view.internal.BucketChangeListener;
import com.draledor.adf.grid.view.internal.MappingListener;
import com.draledor.adf.grid.view.internal.MappingResolver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 视图辅助管理类，负责管理视图对应配置数据
 */
public class ViewRegionHelper {

    public static final String META_PREIFX = "_ADFVIEW";
    public static final String META_REGION_NAME = "META";
    public static final String JOINS_REGION_NAME = "JOINS";
    public static final String VIEW_FULL_PATH_LIST = "view_full_path_list";
    /**
     * Used both as a regex, where it matches a literal "|", and as a replaceAll replacement, where
     * the backslash makes it insert a literal "|".
     */
    public static final String KEY_SEPARATOR = "\\|";    // in key,inner separator is |
    public static final String REGION_SEPARATOR = "#";     //在key中间分隔region用

    /**
     * The singleton only carries the cached META region for getViewMetaRegion.
     */
    private static final ViewRegionHelper inst = new ViewRegionHelper();
    /**
     * Null until the first getViewMetaRegion call; after that it is reused for the life of the
     * process.
     */
    private Region<String, Object> viewMetaRegion;

    private ViewRegionHelper() {
    }

    public static final ViewRegionHelper getInstance() {
        return inst;
    }

    /**
     * Region创建时的hook方法，为该Region关联的各view创建Mapping Region
     *
     * @param cache
     * @param dataRegion
     */
    public static final void createViewMappingRegion(Cache cache, Region dataRegion) {
        String regionFullPath = dataRegion.getFullPath();
        Set<String> set = ViewMetaHelper.getViewPathList(regionFullPath);
        // Regions that no view refers to need no mapping regions.
        if (set == null || set.isEmpty()) {
            return;
        }
        Iterator<String> kit = set.iterator();
        while (kit.hasNext()) {
            LogUtil.startTimer();
            String viewFullPath = kit.next();
            Region viewMappingRegion = getViewMappingRegion(viewFullPath, regionFullPath);
            // A failure for one view is logged and skipped, so the mapping regions of the other
            // views are still created.
            if (viewMappingRegion == null) {
                LogUtil.getCoreLog().error("Can't create Mapping for view:{},Region {}", viewFullPath, regionFullPath);
                continue;
            }
            LogUtil.getCoreLog().info("finish create Mapping region for view:{},Region {},cost:{}", viewFullPath, regionFullPath, LogUtil.cost());
        }

    }

    //获取view的Meta Region
    public static final synchronized Region<String, Object> getViewMetaRegion() {
        // The class lock makes sure only one thread creates the region; once it is cached, later
        // calls skip the processor check.
        if (inst.viewMetaRegion == null) {
            LogUtil.startTimer();
            LogUtil.getCoreLog().info("start create view meta data");
            inst.viewMetaRegion = getMetaRegion(true, META_REGION_NAME, null);
            LogUtil.getCoreLog().info("finish create view meta data,cost:{}", LogUtil.cost());

            //初始化状态判断
            HashMap<ProcessorTypes, Boolean> processors = (HashMap<ProcessorTypes, Boolean>) MetaRegionHelper.getInstance().getValue("*", MetaTypes.AQ_PROCESSOR);
            // No processor settings at all: enable VIEW with the default and return at once.
            if (processors == null) {
                MetaServiceFactory.createMetaService().enableAQProcessor(ProcessorTypes.VIEW, true);
                LogUtil.getCoreLog().info("First Open View with default config ,and create processors");
                return inst.viewMetaRegion;
            }
            Boolean enabled = processors.get(ProcessorTypes.VIEW);
            // Only a missing entry is filled in with true; an explicit false stays as stored and
            // is only logged.
            if (enabled == null) {
                MetaServiceFactory.createMetaService().enableAQProcessor(ProcessorTypes.VIEW, true);
                LogUtil.getCoreLog().info("First Open View at default config");
            } else {
                LogUtil.getCoreLog().info("View open status is :{}", enabled);
            }

        }
        return inst.viewMetaRegion;
    }

    private static final Region getMetaRegion(boolean persist, String regionPath, CacheListener listener) {
        StringBuilder builder = new StringBuilder();
        // Builds "_ADFVIEW/META" or "_ADFVIEW/JOINS", with no leading slash.
        builder.append(META_PREIFX).append("/").append(regionPath);
        String fullpath = builder.toString();
        Cache cache = CacheFactory.getAnyInstance();
        // The usual path returns an existing region; only when it is absent is it created here,
        // with a warning.
        Region r = RegionHelper.getRegion(fullpath, false);
        if (r != null) {
            return r;
        }

        LogUtil.getCoreLog().warn("create view meta Region manually.it does't happen in normal condition!");
        Region parent = RegionHelper.createParentRegion(fullpath);
        RegionFactory rf = cache.createRegionFactory();
        // Both callers pass true, so these regions are persistent replicated regions on the
        // view-meta disk store.
        if (persist) {
            rf.setDataPolicy(DataPolicy.PERSISTENT_REPLICATE);
            String dn = DiskstoreManager.getViewMetaDiskStore();
            rf.setDiskStoreName(dn);
        } else {
            rf.setDataPolicy(DataPolicy.REPLICATE);
        }
        if (listener != null) {
            rf.addCacheListener(listener);
        }
        // Created as a subregion named regionPath under the parent made for the full path.
        r = rf.createSubregion(parent, regionPath);
        LogUtil.getCoreLog().debug("View Meta region {} created.", r.getFullPath());
        return r;
    }

    /**
     * 创建view和作为view引用参数的对应region关联的partition region，分区策略为PartitionResolver
     *
     * @param viewFullPath
     * @param regionFullPath
     * @return
     */
    public static final synchronized Region getViewMappingRegion(String viewFullPath, String regionFullPath) {
        Cache cache = CacheFactory.getAnyInstance();
        if (cache == null) {
            return null;
        }
        String fullpath = getMappingFullPath(viewFullPath, regionFullPath);
        // New listener instances are built on every call; they are only attached when the region
        // is created, not when it already exists.
        PartitionListener pl = new BucketChangeListener(fullpath);
        Region ra = findOrCreateMappingRegion(viewFullPath, regionFullPath, new MappingListener(), pl);
        return ra;
    }

    private static final Region findOrCreateMappingRegion(String viewFullPath, String regionFullPath, CacheListener listener, PartitionListener pl) {
        // View "/v1" with region "/orders" gives "|v1#|orders", looked up as
        // "_ADFVIEW/|v1#|orders".
        String mappingPath = getMappingPath(viewFullPath, regionFullPath);
        StringBuilder builder = new StringBuilder();
        builder.append(META_PREIFX).append("/").append(mappingPath);
        String mappingFullPath = builder.toString();
        Cache cache = CacheFactory.getAnyInstance();
        Region r = RegionHelper.getRegion(mappingFullPath);
        if (r != null) {
            return r;
        }
        Region parent = RegionHelper.createParentRegion(mappingFullPath);
        RegionFactory rf = cache.createRegionFactory();

        Region rr = RegionHelper.getRegion(regionFullPath);
        // The source region is absent, so null is returned and no mapping region is made; the
        // parent created just above is kept.
        if (rr == null) {
            LogUtil.getCoreLog().info("fetch an infomation that get region:{} is null, may be caused by async queue.", regionFullPath);
            return rr;
        }
        // Uses the region's own full path, so colocation names the exact path of the existing
        // region.
        regionFullPath = rr.getFullPath();
        if (PartitionRegionHelper.isPartitionedRegion(rr)) {
            PartitionedRegion pr = (PartitionedRegion) rr;
            PartitionAttributes pa = pr.getPartitionAttributes();
            PartitionAttributesFactory paf = new PartitionAttributesFactory();
            if (viewFullPath != null) {
                // The resolver with colocation and a copied bucket count puts mapping entries in
                // the same buckets, on the same members, as the source data.
                paf.setPartitionResolver(new MappingResolver());
                paf.setColocatedWith(regionFullPath);
                paf.setTotalNumBuckets(pa.getTotalNumBuckets());
                paf.setRedundantCopies(pa.getRedundantCopies());
                paf.setRecoveryDelay(pa.getRecoveryDelay());
                paf.setStartupRecoveryDelay(pa.getStartupRecoveryDelay());
            }
            PartitionAttributes mainpa = paf.create();
            rf.setPartitionAttributes(mainpa);
        }
        // Mapping regions copy the source's data policy; persistent ones use the view-mapping disk
        // store.
        rf.setDataPolicy(rr.getAttributes().getDataPolicy());
        if (rr.getAttributes().getDataPolicy().withPersistence()) {
            String dn = DiskstoreManager.getViewMappingDiskStore();
            rf.setDiskStoreName(dn);
        }

        if (listener != null) {
            rf.addCacheListener(listener);
        }
        r = rf.createSubregion(parent, mappingPath);
        // Listeners are added only after creation, through the reflection helper below.
        if (PartitionRegionHelper.isPartitionedRegion(r) && pl != null) {
            addPartitionListener(r, pl);
            LogUtil.getCoreLog().debug("View Mapping region {} add partition Listener.", r.getFullPath());
        }
        LogUtil.getCoreLog().debug("View Mapping region {} created.", r.getFullPath());
        return r;
    }

    public static final Region<String, ViewLogicValue> getViewLogicRegion() {
        // This region is only looked up, never created here, so the result is null when it does
        // not exist.
        return RegionHelper.getRegion("_ADFVIEW/VIEW_LOGIC");
    }

    /**
     * Mapping Region全路径名
     *
     * @param viewFullPath
     * @param regionFullPath
     * @return
     */
    public static final String getMappingFullPath(String viewFullPath, String regionFullPath) {
        return getViewMappingName(viewFullPath, regionFullPath, true);
    }

    /**
     * Mapping Region Path
     *
     * @param viewPath
     * @param regionPath
     * @return
     */
    public static final String getMappingPath(String viewPath, String regionPath) {
        return getViewMappingName(viewPath, regionPath, false);
    }

    public static final String[] paraseMappingFullPath(String mappingFullPath) {
        // Expects the "/_ADFVIEW/" form: "/_ADFVIEW/|v1#|orders" becomes "|v1#|orders", then "|v1"
        // and "|orders", then "/v1" and "/orders".
        String real = mappingFullPath.replace("/" + META_PREIFX + "/", "");
        String[] arr = real.split(REGION_SEPARATOR);
        String viewFullPath = arr[0].replaceAll(KEY_SEPARATOR, "/");
        String regionFullPath = arr[1].replaceAll(KEY_SEPARATOR, "/");
        return new String[]{viewFullPath, regionFullPath};
    }

    private static final String getViewMappingName(String viewFullPath, String regionFullPath, boolean withPre) {
        // "/a/b" becomes "|a|b", since the replacement "\\|" inserts a literal bar.
        viewFullPath = viewFullPath.replaceAll("/", KEY_SEPARATOR);
        regionFullPath = regionFullPath.replaceAll("/", KEY_SEPARATOR);

        StringBuilder builder = new StringBuilder();
        // With the prefix, the name has the leading-slash form that Region.getFullPath returns.
        if (withPre) {
            builder.append("/").append(META_PREIFX).append("/");
        }
        builder.append(viewFullPath);
        builder.append(REGION_SEPARATOR);
        builder.append(regionFullPath);
        return builder.toString();
    }

    /**
     * 添加Partition listener
     *
     * @param r
     * @param listener
     */
    public static final void addPartitionListener(Region<?, ?> r, PartitionListener listener) {
        // Non-partitioned regions have no partition listeners, so nothing changes.
        if (!PartitionRegionHelper.isPartitionedRegion(r)) {
            return;
        }
        try {
            PartitionedRegion pr = (PartitionedRegion) r;
            PartitionListener[] pl = pr.getPartitionListeners();
            // Builds a new array one longer than the old one with the listener appended; an
            // existing entry of the same listener is not checked, so adding it twice registers it
            // twice.
            PartitionListener[] newPl = new PartitionListener[pl.length + 1];
            System.arraycopy(pl, 0, newPl, 0, pl.length);
            newPl[pl.length] = listener;
            // Replaces the region's private "partitionListeners" array by reflection;
            // getDeclaredField only looks at the exact runtime class, so a field declared in a
            // superclass would not be found.
            Field f = pr.getClass().getDeclaredField("partitionListeners");
            f.setAccessible(true);
            f.set(pr, newPl);
            f.setAccessible(false);
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            LogUtil.getCoreLog().error("Set partitionListener error on:" + r.getName(), e);
        }
    }

    /**
     * 移除Partition listener
     *
     * @param r
     * @param listener
     */
    public static final void removePartitionListener(Region<?, ?> r, PartitionListener listener) {
        if (!PartitionRegionHelper.isPartitionedRegion(r)) {
            return;
        }
        try {
            PartitionedRegion pr = (PartitionedRegion) r;
            PartitionListener[] pl = pr.getPartitionListeners();
            List<PartitionListener> newPl = new ArrayList<>();
            for (int i = 0; i < pl.length; i++) {
                PartitionListener l = pl[i];
                // Compares by identity and drops every occurrence, so only the same listener
                // object is removed.
                if (l == listener) {
                    continue;
                }
                newPl.add(l);
            }
            // The field is looked up on r's class, which is the same object as pr.
            Field f = r.getClass().getDeclaredField("partitionListeners");
            f.setAccessible(true);
            f.set(pr, newPl.toArray(new PartitionListener[0]));
            f.setAccessible(false);
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            LogUtil.getCoreLog().error("Set partitionListener error on:" + r.getName(), e);
        }

    }
    
    public static Region getViewJoinsRegion(){
        // Persistent replicated like META; it is not cached, so every call looks the region up
        // again.
        return getMetaRegion(true, JOINS_REGION_NAME, null);
    }
}
