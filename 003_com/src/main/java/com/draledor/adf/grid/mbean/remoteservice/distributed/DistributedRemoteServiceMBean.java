/*
 * Cluster-wide remote service MBean that reads the summed totals from a
 * DistributedRemoteServiceBridge.
 */
package com.draledor.adf.grid.mbean.remoteservice.distributed;

public class DistributedRemoteServiceMBean implements DistributedRemoteServiceMXBean {

    private DistributedRemoteServiceBridge bridge;

    public DistributedRemoteServiceBridge getBridge() {
        return bridge;
    }

    public DistributedRemoteServiceMBean(DistributedRemoteServiceBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public Long getTotalTime() {
        return bridge.getTotalTime();
    }

    @Override
    public Long getAvgTime() {
        // Returns null when no time has been recorded. Otherwise it divides total time by hit
        // count, for example 900 / 4 = 225.
        if(bridge.getTotalTime() == 0){
            return null;
        }
        return bridge.getTotalTime() / bridge.getHitCount();
    }

    @Override
    public Long getHitCount() {
        return bridge.getHitCount();
    }

    public String getTest(){
        return bridge.toString();
    }

}
