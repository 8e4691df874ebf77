/*
 * Brings up the ADF metadata layer once the data store is running. It initializes the version,
 * meta and view metadata regions in that order, then turns the partition-listener async processor
 * on or off according to configuration.
 */
package com.draledor.adf.grid.manager.gemfire;

import com.draledor.adf.grid.data.MetaRegionHelper;
import com.draledor.adf.grid.data.MetaServiceFactory;
import com.draledor.adf.grid.data.VersionRegionHelper;
import com.draledor.adf.grid.data.schema.ProcessorTypes;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.ViewRegionHelper;

public class MetaDataManager {

    private static final MetaDataManager inst = new MetaDataManager();

    private MetaDataManager() {
    }

    public static final MetaDataManager getInstance() {
        return inst;
    }

    /**
     * Each region getter is called only for its side effect, and its return value is discarded.
     */
    public final void afterDataStoreStarted() {
        VersionRegionHelper.getVersionRegion();
        LogUtil.getCoreLog().info("Initailize version region.");

        MetaRegionHelper.getMetaRegion();
        LogUtil.getCoreLog().info("Initailize meta region.");

        ViewRegionHelper.getViewMetaRegion();
        LogUtil.getCoreLog().info("Initailize view region.");

        boolean open = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.ADF_PARTITION_LISTENER);

        MetaServiceFactory.createMetaService().enableAQProcessor(ProcessorTypes.PARTITIONLISTENER, open);
    }
}
