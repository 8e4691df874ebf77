/*
 * Runs the startup steps that follow the data store coming up, through one singleton created when
 * the class loads and reached with getInstance. On a master node it first runs the master security
 * configuration setup and then starts the grid info dispatcher. On any other node it walks the
 * remote service manager's registry and registers each entry again under its own key.
 * afterLocatorStarted does nothing.
 */
package com.draledor.adf.grid.master.federal;

import com.draledor.adf.grid.manager.HotdeployHelper;
import com.draledor.adf.grid.manager.ManagerTypes;
import com.draledor.adf.grid.manager.hotdeploy.RemoteServiceHDeployableManager;
import com.draledor.adf.grid.master.listener.dispatch.GridInfoDispatcherManager;
import com.draledor.adf.grid.master.security.MasterSecurityConfigInitial;
import com.draledor.adf.grid.support.context.ADFRuntime;

import java.util.Iterator;
import java.util.Map;

public class FederalHostManager {
    /**
     * Built eagerly; the private constructor makes this the only instance.
     */
    private static final FederalHostManager inst = new FederalHostManager();

    private FederalHostManager() {

    }

    public final static FederalHostManager getInstance() {
        return inst;
    }

    public final void afterDataStoreStarted() {
        if (ADFRuntime.getRuntime().isMaster()) {
            MasterSecurityConfigInitial.init();
            GridInfoDispatcherManager.start();
        } else {
            RemoteServiceHDeployableManager mgr = (RemoteServiceHDeployableManager) HotdeployHelper
                    .getInstance(ManagerTypes.remoteService);
            Iterator<Map.Entry<String, Object>> it = mgr.getRegistry()
                    .entrySet().iterator();
            // Every recorded remote service is passed back to register with the same key and
            // value, so registration runs again for services already in the registry.
            while (it.hasNext()) {
                Map.Entry<String, Object> e = it.next();
                mgr.register(e.getKey(), e.getValue());
            }
        }
    }

    public final void afterLocatorStarted() {
    }
}
