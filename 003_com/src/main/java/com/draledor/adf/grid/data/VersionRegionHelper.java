/*
 * Reads and writes version records in the VERSION meta region. The region is looked up once and
 * cached on a private singleton, and every accessor goes through getVersionRegion. setVersionValue
 * merges a new value with any existing one for the same key. On a replicated region it holds a
 * distributed lock on that key while merging and writing.
 */
package com.draledor.adf.grid.data;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.distributed.DistributedLockService;
import com.draledor.adf.grid.data.version.VersionKey;
import com.draledor.adf.grid.data.version.VersionValue;
import com.draledor.adf.grid.indexer.AdfField;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.drools.core.util.StringUtils;

public final class VersionRegionHelper {

    /**
     * Holds the cached region reference; only getVersionRegion reads or sets it.
     */
    private final static VersionRegionHelper instance = new VersionRegionHelper();

    private final static String VERSION_REGION_NAME = "VERSION";

    private Region<?,?> versionRegion;

    /**
     * Synchronized so that concurrent first callers do the meta-region lookup only once. If the
     * lookup returns null, it is tried again on the next call.
     */
    public static final synchronized Region getVersionRegion() {
        if( instance.versionRegion == null ) {
            instance.versionRegion = RegionHelper.getMetaRegion(VERSION_REGION_NAME);
        }
        return instance.versionRegion;
    }

    /**
     * An empty grid path only logs a warning plus a stack trace from an exception that is thrown
     * and caught here; the save still goes ahead. Any later failure, including not getting the
     * lock, is rethrown as an IllegalStateException that wraps the cause.
     */
    public static final void setVersionValue(VersionKey key, VersionValue value) {
        if (StringUtils.isEmpty(key.getGridPath()) ) {
            LogUtil.getCoreLog().warn("key.getGridPath() is empty:key=[{}], value=[{}]",key,value);
            try {
                throw new IllegalStateException("key.getGridPath() is empty");
            }catch ( Throwable e ) {
                LogUtil.getCoreLog().warn("{}",e);
            }
        }
        Region<VersionKey, VersionValue> r = (Region<VersionKey, VersionValue>) getVersionRegion();
        boolean lockedOnReplicatedRegion = false;
        try {
            VersionValue origVal = null;
            if (r.containsKey(key)) {
                origVal = r.get(key);
            }
            // get replicateRegion lock if the instanced VersionKey exist in Region
            if (!PartitionRegionHelper.isPartitionedRegion(r) ) {
                if( origVal != null ) {
                    lockedOnReplicatedRegion = fetchLockOnReplicateRegion("/_ADF/VERSION", key) ;
                    if (lockedOnReplicatedRegion) {
                        LogUtil.getCoreLog().info("/_ADF/VERSION got lock. key:{} .", key);
                    } else {
                        LogUtil.getCoreLog().info("/_ADF/VERSION can NOT get lock. key:{} .", key);
                        throw new IllegalStateException("/_ADF/VERSION can NOT get lock. key:" + key);
                    }
                }
            }

            if (origVal != null) {
                mergeColsFromOrig(value, origVal);
            }
            r.put(key,value);
        } catch (Exception e) {
            LogUtil.getCoreLog().error("error occur when {}", e);
            throw new IllegalStateException("failed to save version, key:" + key, e);
        } finally {
            // Unlocks only when the lock was acquired, so a failed attempt never releases a lock
            // held elsewhere.
            if (lockedOnReplicatedRegion) {
                releaseLockOnReplicateRegion("/_ADF/VERSION", key);
                LogUtil.getCoreLog().info("/_ADF/VERSION release lock. key:{} .", key);
            }
        }

        LogUtil.getCoreLog().info("Saved version , key:{} , value:{}", key, value);
        LogUtil.getCoreLog().debug("VERSION now size={}", r.keySet().size());
        // Debug logging walks every entry in the region after each save.
        r.entrySet().forEach(ent -> LogUtil.getCoreLog().debug("VERSION, key:{} , value:{}", ent.getKey(), ent.getValue()));

    }

    /**
     * Replaces the new value's column names, primary-key column names and field definitions with
     * the union of the new and original arrays. Null arrays count as empty, and duplicates
     * collapse by equals. Order is not kept: new {a,b} and original {b,c} give a, b and c in
     * hash-set order.
     */
    static void mergeColsFromOrig(VersionValue vv, VersionValue vvOrig) {
        LogUtil.getCoreLog().info("BEFORE MERGE, value:{}", vv);
        String[] arr = vv.getColumnNames();
        String[] arrOrig = vvOrig.getColumnNames();

        Set<String> set = new HashSet<>();
        if (arr != null) set.addAll(Arrays.asList(arr));
        if (arrOrig != null) set.addAll(Arrays.asList(arrOrig));
        vv.setColumnNames(set.toArray(new String[0]));

        String[] arr1 = vv.getPkColumnNames();
        String[] arrOrig1 = vvOrig.getPkColumnNames();

        Set<String> set1 = new HashSet<>();
        if (arr1 != null) set1.addAll(Arrays.asList(arr1));
        if (arrOrig1 != null) set1.addAll(Arrays.asList(arrOrig1));
        vv.setPkColumnNames(set1.toArray(new String[0]));

        AdfField[] arr2 = vv.getFieldDefs();
        AdfField[] arrOrig2 = vvOrig.getFieldDefs();
        Set<AdfField> set2 = new HashSet<>();
        if (arr2 != null) set2.addAll(Arrays.asList(arr2));
        if (arrOrig2 != null) set2.addAll(Arrays.asList(arrOrig2));
        vv.setFieldDefs(set2.toArray(new AdfField[0]));

        LogUtil.getCoreLog().info("AFTER MERGE, value:{}", vv);
    }

    /**
     * Looks up the lock service named after the path and creates it on the cache's distributed
     * system if it is absent, then tries to lock the key. Returns false when no service is
     * available or the wait runs out.
     */
    private static boolean fetchLockOnReplicateRegion(String fullPath, Object key) {
        DistributedLockService ds = DistributedLockService.getServiceNamed(fullPath);
        if (ds == null) {
            ds = DistributedLockService.create(fullPath, CacheFactory.getAnyInstance().getDistributedSystem());
        }
        if (ds != null) {
            boolean gotLock = ds.lock(key, 10000, 60000 );
            return gotLock;
        } else {
            return false;
        }
    }

    /**
     * Does nothing if the named lock service does not exist.
     */
    private static void releaseLockOnReplicateRegion(String fullPath, Object key) {
        DistributedLockService ds = DistributedLockService.getServiceNamed(fullPath);
        if (ds != null) {
            ds.unlock(key);
        }
    }


    public static final boolean containsVersionKey( VersionKey key ) {
        return getVersionRegion().containsKey(key);
    }

    public static final Object getVersionValue( VersionKey key ) {
        return getVersionRegion().get(key);
    }

    public static final void removeVersionKey( VersionKey key ) {
        getVersionRegion().remove(key);
    }
}
