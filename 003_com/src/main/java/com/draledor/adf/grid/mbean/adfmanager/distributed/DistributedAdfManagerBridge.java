/*
 * Aggregates the per-node managers for the management server. It holds one AdfManagerMXBean proxy
 * per ObjectName, added and removed through addProxyToMap and removeProxyFromMap, and answers
 * queries by calling each proxy in turn and collecting the replies into a map keyed by member
 * name. Execution requests either go to every proxy or, in invokeIbiz, to a single
 * IBiz.executeRemoteService call that does not use the proxies. The proxy map is concurrent, so
 * iteration during an add or remove does not throw.
 */
package com.draledor.adf.grid.mbean.adfmanager.distributed;

import com.gemstone.gemfire.management.internal.FederationComponent;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.grid.mbean.adfmanager.AdfManagerMXBean;
import com.draledor.adf.grid.mbean.common.MbeanParams;
import com.draledor.adf.grid.utils.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.ObjectName;

/**
 *  管控服务器操作实现的核心方法类, 这里的操作, 均会聚合或下发到所有DataNode上, 可以理解为,实际操作,
 *  会触发 AdfManagerBridge 内的同名方法, 同时调用, 结果取值进行组装
 */
public class DistributedAdfManagerBridge {


    /**
     * Keyed by ObjectName, so adding a proxy under an existing name replaces the old one.
     */
    private Map<ObjectName, AdfManagerMXBean> mapOfProxy = new ConcurrentHashMap<ObjectName, AdfManagerMXBean>();
    /**
     * Proxy count refreshed after each add or remove; volatile so other threads see the latest
     * count.
     */
    private volatile int setSize;

    public DistributedAdfManagerBridge(ObjectName objectName, AdfManagerMXBean proxy, FederationComponent newState) {
        addProxyToMap(objectName, proxy, newState);
    }

    public void addProxyToMap(ObjectName objectName,
                              AdfManagerMXBean proxy,
                              FederationComponent newState) {


        mapOfProxy.put(objectName, proxy);

        setSize = mapOfProxy.keySet().size();

        updateLucene(newState, null);

    }

    public boolean removeProxyFromMap(ObjectName objectName,
                                      AdfManagerMXBean proxy,
                                      FederationComponent oldState) {
        mapOfProxy.remove(objectName);

        setSize = mapOfProxy.keySet().size();


        // Returns true only when the removal left no proxies, skipping the state update; otherwise
        // the old state is passed on and false is returned.
        if (setSize == 0) {
            return true;
        }

        updateLucene(null, oldState);


        return false;
    }

    public void updateLucene(FederationComponent newState,
                             FederationComponent oldState) {
    }


    public Map<ObjectName, AdfManagerMXBean> getMapOfProxy() {
        return mapOfProxy;
    }


    public Map<String, String> findInstanceMap(String type) {

        Iterator it = mapOfProxy.values().iterator();
        Map<String, String> result = new HashMap<String, String>();
        while (it.hasNext()) {
            AdfManagerMXBean mbean = (AdfManagerMXBean) it.next();
            // Each proxy call is a separate remote call, made one after another; two proxies
            // reporting the same member name leave only the later reply.
            result.put(mbean.getMemberName(), mbean.findInstanceMap(type));
        }
        return result;

    }


    public Map<String, String> listRemoteServiceMethod(String remoteServiceName) {

        Iterator it = mapOfProxy.values().iterator();
        Map<String, String> result = new HashMap<String, String>();
        while (it.hasNext()) {
            AdfManagerMXBean mbean = (AdfManagerMXBean) it.next();
            result.put(mbean.getMemberName(), mbean.listRemoteServiceMethod(remoteServiceName));
        }
        return result;
    }


    public Map<String, String> invoke(MbeanParams param) {

        Iterator it = mapOfProxy.values().iterator();
        Map<String, String> result = new HashMap<String, String>();
        // The array length comes from the parameter class list, so the value list must have at
        // least as many entries; the same arrays are sent to every member.
        int length = param.getParamCls().size();
        String[] paramClsArr = new String[length];
        String[] paramValueArr = new String[length];

        for (int i = 0; i < paramClsArr.length; i++) {
            paramClsArr[i] = param.getParamCls().get(i);
            paramValueArr[i] = param.getParamValue().get(i);
        }

        while (it.hasNext()) {
            AdfManagerMXBean mbean = (AdfManagerMXBean) it.next();
            result.put(mbean.getMemberName(), mbean.invoke(param.getClsName(), param.getMethodName(), paramClsArr, paramValueArr));
        }
        return result;
    }


    public String invokeIbiz(MbeanParams param) {

        Iterator it = mapOfProxy.values().iterator();
        Map<String, String> result = new HashMap<String, String>();
        int length = param.getParamCls().size();
        String[] paramClsArr = new String[length];
        String[] paramValueArr = new String[length];

        for (int i = 0; i < paramClsArr.length; i++) {
            paramClsArr[i] = param.getParamCls().get(i);
            paramValueArr[i] = param.getParamValue().get(i);
        }


        // Only one remote call is made here, with null for the four other arguments. The proxies
        // are not consulted, and the result is a single JSON string.
        Object obj = IBiz.executeRemoteService(param.getClsName(), param.getMethodName(), null, null, paramClsArr, paramValueArr, null, null);
        return JsonUtils.objectToJson(obj);

    }

    public String invokeIbiz(String className, String methodName, String[] paramClsArr, String[] paramValueArr) {


        Object obj = IBiz.executeRemoteService(className, methodName, null, null, paramClsArr, paramValueArr, null, null);

        return JsonUtils.objectToJson(obj);
    }


}
