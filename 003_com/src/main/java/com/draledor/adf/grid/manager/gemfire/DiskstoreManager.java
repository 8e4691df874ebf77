/*
 * Finds or creates GemFire disk stores for fixed working paths and names each store after its
 * path. Each public getter picks a path and an oplog size, mostly read from ADF configuration, and
 * passes them to one synchronized lookup. That lookup reuses a store already in the cache, and
 * only when none exists does it build one through Spring Data GemFire's DiskStoreFactoryBean.
 * Callers get back the store name, which they use to attach regions or queues to the store.
 */
package com.draledor.adf.grid.manager.gemfire;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DiskStore;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.WorkPathHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Arrays;

import org.springframework.data.gemfire.DiskStoreFactoryBean;

public class DiskstoreManager {

    private static final String META_DN = "_adf_meta_";

    private static final String HISTORY_DN = "_adf_history_";

    private static final String QUEUE_DN = "_adf_asyncqueue_";

    private static final String LUCENE_DN = "_adf_lucene_";

    private static final String QUEUE_WORK_HOME = "/_adf_/asyncQueue";

    private static final String META_WORK_HOME = "/_adf_/metaData";

    private static final String HISTORY_WORK_HOME = "/_adf_/historyData";

    private static final String LUCENE_WORK_HOME = "/_adf_/luceneData";

    private static final String VIEW_META_WORK_HOME = "/_adf_/view/viewMeta";

    private static final String VIEW_DATA_WORK_HOME = "/_adf_/view/viewData";

    /**
     * The client store uses a fixed oplog size of 10 instead of a configured value, and its name
     * works out to "_client_clientData".
     */
    public static final String getClientDiskStore() {
        return findOrCreateDiskStore("/client/clientData", "clientDiskStore", 10, 1000, 10000);
    }

    public static final String getMetaDiskStore() {
        int opLogSize = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.GRID_OPLOG_META);

        return findOrCreateDiskStore(META_WORK_HOME, META_DN, opLogSize, 1000, 10000);
    }

    public static final String getHistoryDiskStore() {

        int opLogSize = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.GRID_OPLOG_QUEUE);

        return findOrCreateDiskStore(HISTORY_WORK_HOME, HISTORY_DN, opLogSize, 1000, 10000);
    }

    /**
     * The queue store reads its oplog size from the LUCENE_OPLOG setting, the same setting the
     * Lucene store uses.
     */
    public static final String getQueueDiskStore() {

        int opLogSize = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.LUCENE_OPLOG);

        return findOrCreateDiskStore(QUEUE_WORK_HOME, QUEUE_DN, opLogSize, 1000, 10000);
    }

    public static final String getLuceneDiskStore() {

        int opLogSize = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.LUCENE_OPLOG);

        return findOrCreateDiskStore(LUCENE_WORK_HOME, LUCENE_DN, opLogSize, 1000, 10000);
    }

    public static final String getViewMetaDiskStore() {

        int opLogSize = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.GRID_OPLOG_META);

        return findOrCreateDiskStore(VIEW_META_WORK_HOME, "", opLogSize, 1000, 10000);
    }

    public static final String getViewMappingDiskStore() {

        int opLogSize = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.LUCENE_OPLOG);

        return findOrCreateDiskStore(VIEW_DATA_WORK_HOME, "", opLogSize, 1000, 10000);
    }

    /**
     * This entry point accepts any path and uses the same time interval of 1000 and queue size of
     * 10000 as the fixed getters.
     */
    public static final String findOrCreateDiskStore(final String fullpath, final int maxOpSize) {
        return findOrCreateDiskStore(fullpath, "", maxOpSize, 1000, 10000);
    }

    /**
     * The method is static synchronized, so its check-then-create runs under the class lock and
     * two threads can't create the same store at once. The returned name depends only on fullpath.
     */
    private static final synchronized String findOrCreateDiskStore(final String fullpath, final String name,
            final int maxOpSize, final int ti, final int qsize) {

        // the disk store name is derived from the path
        String dname = fullpath.replace('/', '_');

        Cache c = CacheFactory.getAnyInstance();
        DiskStore ds = c.findDiskStore(dname);

        if (ds != null) {
            return ds.getName();
        }

        String dn = createDiskStore(dname, fullpath, maxOpSize, ti, qsize);

        return dn;
    }

    private static String createDiskStore(final String dname, final String fullpath, final int maxOpSize,
            final int ti, final int qsize) {
        DiskStoreFactoryBean dsf = new DiskStoreFactoryBean();
        // The disk directory is whatever WorkPathHelper returns for fullpath.
        String fn = WorkPathHelper.diskStore(fullpath);

        DiskStoreFactoryBean.DiskDir dd = new DiskStoreFactoryBean.DiskDir(fn);

        dsf.setCache(CacheFactory.getAnyInstance());
        dsf.setDiskDirs(Arrays.asList(dd));
        dsf.setAutoCompact(true);

        dsf.setMaxOplogSize(maxOpSize);
        dsf.setTimeInterval(ti);
        dsf.setQueueSize(qsize);
        // The bean name becomes the disk store's name, which is the name findDiskStore looks up on
        // later calls.
        dsf.setBeanName(dname);

        try {
            // afterPropertiesSet creates the store in the cache. A failure is logged and rethrown
            // as IllegalStateException, so callers never receive a name for a store that was not
            // created.
            dsf.afterPropertiesSet();
            LogUtil.getCoreLog().debug("Create diskstore for {} success, diskstore\t name is {} file is {}", fullpath,
                    dname, fn);
        }
        catch (Exception e) {
            LogUtil.getCoreLog().error("Create diskstore for {} failed", fullpath, e);
            throw new IllegalStateException("Create diskstore for " + fullpath + " failed", e);
        }

        return dname;
    }
}
