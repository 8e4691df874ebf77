/*
 * Expiry policy that gives every entry a one-second timeout with the DESTROY action. CleanService
 * installs it as a custom idle timeout so that a partitioned region empties itself.
 */
package com.draledor.adf.grid.support.management.service;

import com.gemstone.gemfire.cache.CustomExpiry;
import com.gemstone.gemfire.cache.ExpirationAction;
import com.gemstone.gemfire.cache.ExpirationAttributes;
import com.gemstone.gemfire.cache.Region;

public class CleanExpire implements CustomExpiry<Object, Object> {
    @Override
    public void close() {

    }

    @Override
    public ExpirationAttributes getExpiry(Region.Entry<Object, Object> entry) {
        return new ExpirationAttributes(1, ExpirationAction.DESTROY);
    }
}
