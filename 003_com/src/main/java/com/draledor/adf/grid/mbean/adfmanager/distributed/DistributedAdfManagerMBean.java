/*
 * JMX front for a DistributedAdfManagerBridge supplied by its creator. The two queries return the
 * bridge's per-member maps, while both invoke overloads route to invokeIbiz, so an invocation
 * through this bean runs once through IBiz rather than on every member's manager.
 */
package com.draledor.adf.grid.mbean.adfmanager.distributed;

import com.draledor.adf.grid.mbean.common.MbeanParams;

import java.util.Map;

public class DistributedAdfManagerMBean implements DistributedAdfManagerMXBean {

    private DistributedAdfManagerBridge bridge;

    public DistributedAdfManagerMBean(DistributedAdfManagerBridge bridge) {
        this.bridge = bridge;
    }

    public DistributedAdfManagerBridge getBridge() {
        return this.bridge;
    }


    @Override
    public Map<String, String> findInstanceMap(String typeName) {
        return bridge.findInstanceMap(typeName);
    }


    @Override
    public Map<String, String> listRemoteServiceMethod(String remoteServiceName) {
        return bridge.listRemoteServiceMethod(remoteServiceName);
    }


    @Override
    public String invoke(MbeanParams pram) {
        return bridge.invokeIbiz(pram);
    }

    @Override
    public String invoke(String className, String methodName, String[] paramCls, String[] paramValue) {
        return bridge.invokeIbiz(className, methodName, paramCls, paramValue);
    }


}
