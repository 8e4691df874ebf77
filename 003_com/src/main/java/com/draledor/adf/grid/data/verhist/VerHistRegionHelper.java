/*
 * Static put and get of history entries both go through getVerHistRegion, which looks up the meta
 * region once and reuses it afterwards.
 */
package com.draledor.adf.grid.data.verhist;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.LogUtil;

/**
 * Retrieve the underlying Meta Region
 * <p>
 * Key: VerHistKey
 * Value: VerHistValue
 */
public final class VerHistRegionHelper {
    private static final VerHistRegionHelper instance = new VerHistRegionHelper();
    private static final String VERHIST_REGION_NAME = "VERHIST";
    private Region<?, ?> verHistRegion;

    /**
     * Synchronized so that concurrent first calls resolve the region only once. If the region
     * cannot be found, an IllegalStateException is thrown and the next call tries the lookup
     * again.
     */
    public final static synchronized Region getVerHistRegion() {
        if (instance.verHistRegion == null) {
            instance.verHistRegion = RegionHelper.getMetaRegion(VERHIST_REGION_NAME);
            if (instance.verHistRegion == null) {
                throw new IllegalStateException("Failed to get Meta Region: " + VERHIST_REGION_NAME);
            }
        }

        return instance.verHistRegion;
    }

    public final static void setVerHistValue(VerHistKey key, VerHistValue value) {
        getVerHistRegion().put(key, value);
        LogUtil.getCoreLog().debug("Saved verhist , key:{} , value:{}", key, value);
    }

    public final static Object getVerHistValue(VerHistKey key) {
        LogUtil.getCoreLog().debug("****** key={}", key);
        return getVerHistRegion().get(key);
    }
}
