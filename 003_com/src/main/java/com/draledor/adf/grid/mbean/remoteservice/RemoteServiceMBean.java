/*
 * MBean for one remote service. It builds its own RemoteServiceBridge from the service name and
 * passes every RemoteServiceMXBean attribute through to it. getStatistics and getBridge expose the
 * underlying objects, so callers can update the counters that the attributes report.
 */
package com.draledor.adf.grid.mbean.remoteservice;

import javax.management.NotificationBroadcasterSupport;

public class RemoteServiceMBean extends NotificationBroadcasterSupport implements RemoteServiceMXBean {

    private RemoteServiceBridge bridge;

    @Override
    public Boolean getSecurityCheckFlag() {
        return bridge.getSecurityCheckFlag();
    }

    @Override
    public void setSecurityCheckFlag(Boolean securityCheckFlag) {
        bridge.setSecurityCheckFlag(securityCheckFlag);
    }

    public RemoteServiceStatistics getStatistics(){
        return bridge.getStats();
    }

    public RemoteServiceBridge getBridge(){
        return bridge;
    }

    public RemoteServiceMBean(String serviceName){
        bridge = new RemoteServiceBridge(serviceName);
    }

    @Override
    public String getServiceName() {
        return bridge.getServiceName();
    }

    @Override
    public Long getHitCount() {
        return bridge.getHitCount();
    }

    @Override
    public Long getTotalTime() { return bridge.getTotalTime();}

    /**
     * Returns a Long taken from the avgTime statistic. Its attribute name, AvgTimeStr, is the key
     * RemoteServiceClusterStatsMonitor aggregates.
     */
    @Override
    public Long getAvgTimeStr() {
        return bridge.getAvgTime();
    }
}
