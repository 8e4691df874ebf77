/*
 * Holds one remote service's name, a security-check flag and a RemoteServiceStatistics instance
 * that is registered under that name. The hit count, total time and average getters read straight
 * from those statistics.
 */
package com.draledor.adf.grid.mbean.remoteservice;

import com.gemstone.gemfire.cache.CacheFactory;

public class RemoteServiceBridge {

    private RemoteServiceStatistics stats;

    private String serviceName;
    /**
     * Stays null until setSecurityCheckFlag is called.
     */
    private Boolean securityCheckFlag;

    public RemoteServiceStatistics getStats() {
        return stats;
    }

    public Boolean getSecurityCheckFlag() {
        return securityCheckFlag;
    }

    public void setSecurityCheckFlag(Boolean securityCheckFlag) {
        this.securityCheckFlag = securityCheckFlag;
    }

    public RemoteServiceBridge(String serviceName){
        this.serviceName = serviceName;
        // CacheFactory.getAnyInstance throws when no cache is open, so a cache must exist before
        // this constructor runs.
        stats = new RemoteServiceStatistics(CacheFactory.getAnyInstance().getDistributedSystem(), serviceName);
    }

    public Long getHitCount(){
        return stats.getHitCount();
    }

    public Long getTotalTime(){
        return stats.getTotalTime();
    }

    public Long getAvgTime(){
        return stats.getAvgTime();
    }

    public String getServiceName() {
        return serviceName;
    }
}
