/*
 * Brings a data store node into service when it receives a DataStoreEvent whose source is the
 * string "STARTED". The steps run in a fixed order: hot-deploy is marked ready and its deferred
 * tasks run, then the local GridInfo is published, then grid managers and the view engine start,
 * then UDF disks and paths load, then temporal indexes and the grid registration are built, and
 * finally the register queues and MBeans start. Any exception stops the JVM. A "STOPPED" event is
 * accepted but does nothing.
 */
package com.draledor.adf.grid.events;

import com.draledor.adf.grid.manager.RegisterQueueFactory;
import com.draledor.adf.grid.manager.RegisterQueueManager;
import com.draledor.adf.grid.manager.HotdeployHelper;
import com.draledor.adf.grid.manager.ManagerTypes;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.data.MetaServiceFactory;
import com.draledor.adf.grid.data.temporal.TemporalIndexManager;
import com.draledor.adf.grid.manager.gemfire.MetaDataManager;
import com.draledor.adf.grid.manager.gemfire.PathManager;
import com.draledor.adf.grid.manager.register.LocalRegisterManager;
import com.draledor.adf.grid.master.federal.FederalHostManager;
import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.hotdeploy.HotDeployContext;
import com.draledor.adf.grid.support.hybrid.ADFHybridCacheManager;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view3.exec.ViewExecutionEngine;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;

/**
 * receive events in Data Store instance lifecycle: including started & stopped
 *
 */
public class DataStoreLifeCycleListener implements ApplicationContextAware, ApplicationListener<DataStoreEvent> {
    /**
     * Holds the Spring context given by setApplicationContext; nothing in this class reads it.
     */
    protected ApplicationContext mainContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        mainContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(DataStoreEvent event) {
        if (LogUtil.getCoreLog().isDebugEnabled()) {
            LogUtil.getCoreLog().debug("DataStoreEvent " + event + " received.");
        }
        // The source is compared as a string, so any source other than "STARTED" or "STOPPED" is
        // ignored without a log entry.
        if ("STARTED".equals(event.getSource())) {
            onStarted();
        } else if ("STOPPED".equals(event.getSource())) {
            onStopped();
        }
    }
    
    private void onStarted() {
        try {
            // The flag is raised before processAfterStarted runs, so anything that reads
            // HotDeployContext.readyToGo during those tasks sees the node as ready.
            HotDeployContext.readyToGo = true;
            HotDeployContext.processAfterStarted();//run config changed task
            HotDeployContext.dump();//record current configuration

            // GridInfo takes the runtime's grid id, its master flag and the default locator
            // address, and is marked connected. It is stored under LOCAL_GRID_INFO before
            // initDefaultConnection runs on the next steps.
            GridInfo gridInfo = new GridInfo(ADFRuntime.getRuntime().currentGridId());
            gridInfo.setMaster(ADFRuntime.getRuntime().isMaster());
            gridInfo.setLocators(ADFConfigHelper.getDefaultLocatorAdddress());
            gridInfo.setConnected(true);
            ADFServiceContext.setValue(ADFServiceContext.Keys.LOCAL_GRID_INFO, gridInfo);
            ADFHybridCacheManager.getInstance().initDefaultConnection();
            FederalHostManager.getInstance().afterDataStoreStarted();
            MetaDataManager.getInstance().afterDataStoreStarted();
            // the view rules, before the paths below bring their change events
            ViewExecutionEngine.getInstance().init();
            PathManager.getInstance().loadAllUDFDisks();
            PathManager.getInstance().loadAllUDFPaths();
            MetaServiceFactory.createMetaService().afterDataStoreStarted();
            TemporalIndexManager.getInstance().buildAllLocalIndex();
            
            // The id passed to updateGridObject comes from the SYSTEM_GRIDNAME setting, not from
            // the runtime id used for GridInfo above.
            String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);
            LocalRegisterManager.getInstance().updateGridObject(gridId, true);
            // the register queues retry failed registrations and run the periodic syncs
            for (RegisterQueueFactory.RegisterType type : RegisterQueueFactory.RegisterType.values()) {
                RegisterQueueManager queue = RegisterQueueFactory.getQueueManger(type);
                queue.startSchedule();
                queue.startQueueSchedule();
            }
            MBeanUtil.registerAdfManagerMbean();
            MBeanUtil.registerRemoteServiceMBeanList(HotdeployHelper.getInstance(ManagerTypes.remoteService).getRegistry());

        } catch (Exception e) {
            // Any failure in the sequence ends the process with status -1, so a half-started data
            // store does not stay up.
            LogUtil.getCoreLog().error("DataStore starting", e);
            System.exit(-1);
        }
    }

    /**
     * Stop events need no teardown here.
     */
    private void onStopped() {
    }
}
