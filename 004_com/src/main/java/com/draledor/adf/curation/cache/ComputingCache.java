/*
 * Process-wide singleton that maps each region path to its ComputingBucket, creating and
 * initializing the bucket on first request.
 */
package com.draledor.adf.curation.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComputingCache {

    static final  ComputingCache cache = new ComputingCache();

    Map<String, ComputingBucket> regionMap= new ConcurrentHashMap<>();

    private ComputingCache() {

    }

    public static final ComputingCache getCache() {
        return cache;
    }

    /**
     * Synchronized so that two callers asking for a new path create, init and register only one
     * bucket. Looking up any unknown path creates an empty bucket.
     */
    public synchronized ComputingBucket getRegion(String regionPath) {
        ComputingBucket region = regionMap.get(regionPath);
        if(region==null) {
            region = new ComputingBucket(regionPath);
            region.init();
            regionMap.put(regionPath, region);
        }
        return region;
    }

    /**
     * Only drops the mapping; the bucket's data is not cleared here.
     */
    public synchronized void remove(String regionPath) {
        regionMap.remove(regionPath);
    }


    public void close() {
        regionMap.entrySet().forEach(e->e.getValue().close());
        regionMap.clear();
    }
}
