/*
 * Keeps cluster-wide sums of the HitCount, TotalTime and AvgTimeStr attributes with GemFire's
 * StatsAggregator. Each aggregate call applies one member's new or old FederationComponent state.
 * The keys in typeMap must match the MXBean attribute names, which are the getter names without
 * "get".
 */
package com.draledor.adf.grid.mbean.remoteservice.distributed;

import com.gemstone.gemfire.management.internal.FederationComponent;
import com.gemstone.gemfire.management.internal.beans.stats.StatsAggregator;

import java.util.HashMap;
import java.util.Map;

public class RemoteServiceClusterStatsMonitor {

    private Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();
    private StatsAggregator aggregator;

    public RemoteServiceClusterStatsMonitor(){
        intTypeMap();
        aggregator = new StatsAggregator(typeMap);
    }

    private void intTypeMap(){
        // Registering each key as long makes the aggregator keep a long sum, which getLongValue
        // reads.
        typeMap.put("HitCount", long.class);
        typeMap.put("TotalTime", long.class);
        typeMap.put("AvgTimeStr", long.class);
    }

    public void aggregate(FederationComponent newState, FederationComponent oldState){
        aggregator.aggregate(newState, oldState);
    }

    public long getHitCount(){
        return aggregator.getLongValue("HitCount");
    }

    public long getTotalTime(){
        return aggregator.getLongValue("TotalTime");
    }

    /**
     * The sum of the members' AvgTimeStr attributes (RemoteServiceMXBean.getAvgTimeStr).
     */
    public long getAvgTime(){
        return aggregator.getLongValue("AvgTimeStr");
    }
}
