/*
 * Keeps the region MXBean proxies reported by cluster members in a map keyed by ObjectName, and
 * offers an INACTIVE registration once the last proxy is gone. addProxyToMap stores a proxy,
 * refreshes setSize and raises lockedObject when that proxy lists no subregions.
 * removeProxyFromMap drops a proxy and refreshes setSize. If lockedObject is raised,
 * RegionHelper.isNormalRegion accepts the ObjectName's "name" value and no proxies remain, it
 * hands that value with INACTIVE to the region register queue and lowers the flag.
 */
package com.draledor.adf.grid.mbean.region.distributed;

import com.gemstone.gemfire.management.RegionMXBean;
import com.gemstone.gemfire.management.internal.FederationComponent;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.manager.RegisterQueueFactory;
import com.draledor.adf.grid.manager.RegisterQueueManager;
import com.draledor.adf.grid.master.domain.ActiveStatus;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.ObjectName;

public class DistributeRegionRegisterBridge {

    private Map<ObjectName, RegionMXBean> mapOfProxy;
    private long setSize = 0L;
    /**
     * Raised only by adding a proxy with no subregions, and lowered after the INACTIVE submission.
     * A removal therefore submits only after such an addition, and a second removal submits
     * nothing until another such proxy is added.
     */
    private AtomicBoolean lockedObject = new AtomicBoolean(false);

    public DistributeRegionRegisterBridge() {
        mapOfProxy = new ConcurrentHashMap<ObjectName, RegionMXBean>();

    }

    public DistributeRegionRegisterBridge(ObjectName objectName, RegionMXBean proxy, FederationComponent newState) {
        mapOfProxy = new ConcurrentHashMap<ObjectName, RegionMXBean>();
        addProxyToMap(objectName, proxy, newState);
    }

    public void addProxyToMap(ObjectName objectName, RegionMXBean proxy, FederationComponent newState) {
        mapOfProxy.put(objectName, proxy);
        setSize = mapOfProxy.keySet().size();

        proxy.getFullPath();
        String[] subregions = proxy.listSubregionPaths(false);
        LogUtil.getCoreLog().debug("addProxyRegionMBeans. objectName:{}", objectName);
        // A null array and an empty one both count as no subregions. With subregions present the
        // method only logs and leaves lockedObject as it was.
        if(subregions != null && subregions.length > 0) {
            LogUtil.getCoreLog().debug("addProxyRegionMBeans. objectName:{} is parent region, break", objectName);
        }else {
            lockedObject.set(true);
            return;
        }
    }

    public void removeProxyFromMap(ObjectName objectName, RegionMXBean proxy, FederationComponent oldState) {
        LogUtil.getCoreLog().debug("removeProxyRegionMBeans. objectName:{}", objectName);
        mapOfProxy.remove(objectName);
        setSize = mapOfProxy.keySet().size();

        String fullPath = objectName.getKeyProperty("name");

        LogUtil.getCoreLog().debug("removeProxyRegionMBeans. unregister. objectName:{}", objectName);
        // fullPath is read from the ObjectName's "name" key, not from the proxy.
        if(lockedObject.get() && RegionHelper.isNormalRegion(fullPath)) {
            int nodeSize = mapOfProxy.keySet().size();
            // The entry for this ObjectName was removed above, so zero means no member still
            // reports the region.
            if(nodeSize == 0) {
                LogUtil.getCoreLog().debug("removeProxyRegionMBeans. has no other DateNode . start to unregister. objectName:{}", objectName);
                RegisterQueueManager queueManager = RegisterQueueFactory.getQueueManger(RegisterQueueFactory.RegisterType.RG_REGION);
                queueManager.offerAndSubmit(fullPath, ActiveStatus.INACTIVE);
                LogUtil.getCoreLog().debug("removeProxyRegionMBeans. unregister Inactive successful. objectName:{}" , objectName);
                lockedObject.set(false);
            }else {
                LogUtil.getCoreLog().debug("removeProxyRegionMBeans. Unregister. has other DateNode , break. objectName:{}", objectName);
            }

        }
    }

    public long getSetSize() {
        return setSize;
    }

}
