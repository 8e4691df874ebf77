/*
 * Per-node management operations implemented by AdfManagerMBean, which answer with strings: the
 * member name, or JSON produced by the node's bridge.
 */
package com.draledor.adf.grid.mbean.adfmanager;

public interface AdfManagerMXBean {

    /**
     * 查找实例
     */

    public String findInstanceMap(String type);


    public String getMemberName();


    public String listRemoteServiceMethod(String remoteServiceName);


    public String invoke(String className, String methodName, String[] paramCls, String[] paramValue);




}
