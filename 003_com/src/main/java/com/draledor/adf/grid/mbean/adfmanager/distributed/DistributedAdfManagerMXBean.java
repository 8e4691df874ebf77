/*
 * Management-server operations: the two queries return maps from member name to that member's
 * reply, and invoke accepts either an MbeanParams or explicit names and arrays.
 */
package com.draledor.adf.grid.mbean.adfmanager.distributed;

import com.draledor.adf.grid.mbean.common.MbeanParams;

import java.util.Map;

public interface DistributedAdfManagerMXBean {


    public Map<String, String> findInstanceMap(String typeName);

    public Map<String, String> listRemoteServiceMethod(String remoteServiceName);

    public String invoke(MbeanParams pram);

    public String invoke(String className, String methodName, String[] paramCls, String[] paramValue);


}
