/*
 * Prepares a locator node when a LocatorEvent arrives. For every event it registers kits, makes
 * sure some node runs the JMX manager, and records the grid id and group in the management region.
 * Only when the source is "STARTED" does it go further: it publishes the local GridInfo, opens the
 * default hybrid connection, starts grid status monitoring, and tells the master about this grid
 * unless this grid is itself the master. It then registers the aggregator MBean and starts the
 * HTTP plugin if a port is set. Any exception is printed, logged and ends the JVM with -1.
 */
package com.draledor.adf.grid.events;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.management.ManagementService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.kit.KitHelper;
import com.draledor.adf.grid.manager.GridStatusManager;
import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.support.agent.HttpPluginService;
import com.draledor.adf.grid.support.context.ManagementRegionHelper;
import com.draledor.adf.grid.support.hybrid.ADFHybridCacheManager;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.DomainConvertUtil;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.Util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class LocatorStartupListener implements ApplicationContextAware, ApplicationListener<LocatorEvent> {
    /**
     * Set through setApplicationContext and not read in this class.
     */
    protected ApplicationContext mainContext;

    @Override
    public void onApplicationEvent(LocatorEvent event) {
        try {
            KitHelper.doRegister();
            startJmxManager();

            // The grid id and group are written on every event, STOPPED included, from
            // SYSTEM_GRIDNAME and SYSTEM_NAME respectively.
            ManagementRegionHelper.setValue(ManagementRegionHelper.MGM_KEYS.grid_id,
                    ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME));
            ManagementRegionHelper.setValue(ManagementRegionHelper.MGM_KEYS.group,
                    ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_NAME));
            if ("STARTED".equals(event.getSource())) {
                // This one setting is both stored in the management region and used below to
                // decide whether updateStatus is called.
                boolean asMasterGrid = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.AS_MASTER_GRID);
                ManagementRegionHelper.setValue(ManagementRegionHelper.MGM_KEYS.as_master_grid, asMasterGrid);
                GridInfo info = DomainConvertUtil.makeGridInfo();
                LogUtil.getCoreLog().info("Grid:{}", info);

                // GridInfo is stored before initDefaultConnection, the same order the data store
                // listener uses.
                ADFServiceContext.setValue(ADFServiceContext.Keys.LOCAL_GRID_INFO, info);
                ADFHybridCacheManager.getInstance().initDefaultConnection();
                LogUtil.getCoreLog().info("Connected to master.");

                // once locator is up, start grid status manager monitor the
                // status
                GridStatusManager.getInstance().monitorGridStatus(info);

                if (!asMasterGrid) {
                    // once locator is up, call updateStatus() to update status
                    // from MASTER Grid
                    // but exclude the MASTER GRID
                    LogUtil.getCoreLog().info("Notify grid online {}.", info.getGridName());
                    GridStatusManager.getInstance().updateStatus();
                }
                MBeanUtil.registerADFAggregator();
                // the HTTP plug-in (wars of ${gs.home}/tools/webapps) of a master grid's locator
                if (ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.HTTP_PLUGIN_PORT) != null) {
                    HttpPluginService.getHttpPluginService(CacheFactory.getAnyInstance()).startPlugin();
                }
                LogUtil.getCoreLog().info("Locator started with name: {}.", ADFConfigHelper.getMemberName());
            }
        } catch (Exception e) {
            // The failure is both printed and logged before the process exits with -1.
            e.printStackTrace();
            LogUtil.getCoreLog().error(e);
            System.exit(-1);
        }
    }

    private void startJmxManager() {
        int port = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.JMX_MANAGER_PORT);
        boolean portused = Util.checkPortUsed(port);
        boolean jmxRoleExist = ManagementRegionHelper.containsKey(ManagementRegionHelper.MGM_KEYS.role_jmx_manager);

        if (portused || jmxRoleExist) {
            if (jmxRoleExist) {
                // This is the "ip/nodeName" string written by whichever node claimed the role.
                String str = (String) ManagementRegionHelper.getValue(ManagementRegionHelper.MGM_KEYS.role_jmx_manager);
                LogUtil.getCoreLog().info("JMX manager is running on {}", str);
            }
            if (portused) {
                LogUtil.getCoreLog().info("JMX manager port {} used .", port);
            }
        } else {
            String ip = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.BINDIP);
            String name = ip + "/" + ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.NODE_NAME);
            ManagementRegionHelper.setValue(ManagementRegionHelper.MGM_KEYS.jmx_host, ip);
            ManagementRegionHelper.setValue(ManagementRegionHelper.MGM_KEYS.role_jmx_manager, name);
            ManagementService mgm = ManagementService.getManagementService(CacheFactory.getAnyInstance());
            mgm.startManager();
            LogUtil.getCoreLog().info("JMX manager started at port:{} node:{}", port, name);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        mainContext = applicationContext;
    }

}
