package com.draledor.adf.grid.mbean.remoteservice.distributed;

/**
 * Attributes aggregated over all members hosting the service.
 */
public interface DistributedRemoteServiceMXBean {

    /**
     * Return the total time of calling services statics from all nodes
     * @return
     */
    public Long getTotalTime();

    /**
     * Return the avg time of calling services statics from all nodes
     * @return
     */
    public Long getAvgTime();

    /**
     * Return the total hit count of calling services statics from all nodes
     * @return
     */
    public Long getHitCount();
}
