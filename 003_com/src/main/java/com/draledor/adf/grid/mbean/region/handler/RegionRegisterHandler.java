/*
 * Receives GemFire federation callbacks for region MXBean proxies and passes additions and
 * removals, with their FederationComponent state, to the ADFDistributedSystemBridge given to the
 * constructor. The pseudo-create and update callbacks do nothing.
 */
package com.draledor.adf.grid.mbean.region.handler;

import com.gemstone.gemfire.management.RegionMXBean;
import com.gemstone.gemfire.management.internal.FederationComponent;
import com.gemstone.gemfire.management.internal.beans.AggregateHandler;
import com.draledor.adf.grid.mbean.common.ADFDistributedSystemBridge;

import javax.management.ObjectName;

public class RegionRegisterHandler implements AggregateHandler {

    private ADFDistributedSystemBridge distributedSystemBridge = null;

    public RegionRegisterHandler(ADFDistributedSystemBridge distributedSystemBridge) {
        this.distributedSystemBridge = distributedSystemBridge;
    }

    @Override
    public void handleProxyAddition(ObjectName proxyName, Class interfaceClass, Object proxyObject, FederationComponent newVal) {
        // Class.cast throws ClassCastException when proxyObject is not an instance of
        // interfaceClass. The cast to RegionMXBean then requires interfaceClass to be RegionMXBean
        // or a subtype.
        RegionMXBean regionProxy = (RegionMXBean) interfaceClass.cast(proxyObject);
        distributedSystemBridge.addRegionMBean(proxyName, regionProxy, newVal);
    }

    public void handlePseudoCreateProxy(ObjectName proxyName, Class interfaceClass, Object proxyObject, FederationComponent newVal) {

    }

    @Override
    public void handleProxyRemoval(ObjectName proxyName, Class interfaceClass, Object proxyObject, FederationComponent oldVal) {
        RegionMXBean regionProxy = (RegionMXBean) interfaceClass.cast(proxyObject);
        distributedSystemBridge.removeRegionMBean(proxyName, regionProxy, oldVal);

    }

    /**
     * Because this body is empty, attribute changes on an existing proxy are not forwarded to the
     * bridge. Only additions and removals reach it.
     */
    @Override
    public void handleProxyUpdate(ObjectName proxyName, Class interfaceClass, Object proxyObject, FederationComponent newVal, FederationComponent oldVal) {

    }
}
