/*
 * JMX front for a node's AdfManagerBridge: each call is passed straight to the bridge, which this
 * bean creates in its own constructor. Because the bridge's registry is static, findInstanceMap
 * reads the shared registry directly, turning the type name into an AdfAttributesTypes constant.
 */
package com.draledor.adf.grid.mbean.adfmanager;

import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.utils.JsonUtils;

import javax.management.NotificationBroadcasterSupport;

public class AdfManagerMBean extends NotificationBroadcasterSupport implements AdfManagerMXBean {

    public AdfManagerBridge getBridge() {
        return bridge;
    }

    private AdfManagerBridge bridge = null;

    public AdfManagerMBean() {
        bridge = new AdfManagerBridge();
    }

    @Override
    public String invoke(String className, String methodName, String[] paramC, String[] paramV) {
        return bridge.invoke(className, methodName, paramC, paramV);
    }

    @Override
    public String findInstanceMap(String type) {
        // valueOf throws IllegalArgumentException for a name that matches no constant.
        return JsonUtils.objectToJson(AdfManagerBridge.getInstanceMap(MBeanUtil.AdfAttributesTypes.valueOf(type)));
    }



    @Override
    public String listRemoteServiceMethod(String remoteServiceName) {
        return bridge.listRemoteServiceMethod(remoteServiceName);
    }

    @Override
    public String getMemberName() {
        return bridge.getMemberName();
    }
}
