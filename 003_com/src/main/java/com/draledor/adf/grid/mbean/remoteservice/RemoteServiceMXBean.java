/*
 * Management interface for one remote service: a read-only name, call counters and a
 * security-check flag that can be read and written.
 */
package com.draledor.adf.grid.mbean.remoteservice;

public interface RemoteServiceMXBean {

    public String getServiceName();

    public Long getHitCount();

    public Long getTotalTime();

    public Long getAvgTimeStr();

    public Boolean getSecurityCheckFlag();

    public void setSecurityCheckFlag(Boolean securityCheckFlag);
}
