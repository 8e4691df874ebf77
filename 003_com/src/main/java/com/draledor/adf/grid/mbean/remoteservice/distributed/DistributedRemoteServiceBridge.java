/*
 * Collects the RemoteServiceMXBean proxies federated from cluster members, keyed by ObjectName.
 * Each member's state goes to a RemoteServiceClusterStatsMonitor, which keeps cluster-wide sums.
 * The constructor registers the first proxy. After that, addProxyToMap and removeProxyFromMap keep
 * the map, setSize and the sums in step.
 */
package com.draledor.adf.grid.mbean.remoteservice.distributed;

import com.gemstone.gemfire.management.internal.FederationComponent;
import com.draledor.adf.grid.mbean.remoteservice.RemoteServiceMXBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.ObjectName;

public class DistributedRemoteServiceBridge {

    //For internal use
    private Map<ObjectName, RemoteServiceMXBean> mapOfProxy;
    //For monitor remote service statistic
    private RemoteServiceClusterStatsMonitor monitor;
    //Names of all remote services seen so far
    private List<String> remoteServies = new ArrayList<String>();

    /**
     * Volatile, so readers on other threads see the latest proxy count.
     */
    private volatile int setSize;

    public DistributedRemoteServiceBridge(ObjectName objectName, RemoteServiceMXBean proxy, FederationComponent newState) {
        mapOfProxy = new ConcurrentHashMap<ObjectName, RemoteServiceMXBean>();
        monitor = new RemoteServiceClusterStatsMonitor();
        addProxyToMap(objectName, proxy, newState);
    }

    public void addProxyToMap(ObjectName objectName, RemoteServiceMXBean proxy, FederationComponent newState) {
        // contains() is a linear scan that stops duplicate names. Names are never removed from
        // this list.
        if(!remoteServies.contains(proxy.getServiceName())) {
            remoteServies.add(proxy.getServiceName());
        }
        mapOfProxy.put(objectName, proxy);
        setSize = mapOfProxy.keySet().size();
        // Passing only newState adds this member's attribute values to the sums.
        updateRemoteService(newState, null);
    }

    public boolean removeProxyFromMap(ObjectName objectName, RemoteServiceMXBean proxy, FederationComponent oldState) {
        mapOfProxy.remove(objectName);
        setSize = mapOfProxy.keySet().size();
        // When the last proxy leaves, the sums are not reduced. The true return tells the caller
        // that no proxies remain.
        if(setSize == 0)
            return true;
        else{
            // Passing only oldState takes that member's last reported values back out of the sums.
            updateRemoteService(null, oldState);
            return false;
        }
    }

    public void updateRemoteService(FederationComponent newState, FederationComponent oldState) {
        monitor.aggregate(newState, oldState);
    }

    /**
     * Returns the live map itself, so changes made by a caller affect this bridge.
     */
    public Map<ObjectName, RemoteServiceMXBean> getMapOfProxy() {
        return mapOfProxy;
    }

    public Long getHitCount() {
        return monitor.getHitCount();
    }

    public Long getTotalTime() {
        return monitor.getTotalTime();
    }
}
