package com.draledor.adf.grid.support.management.service;

import com.obbenix.gemfire.cache.CustomExpiry;
import com.obbenix.gemfire.cache.ExpirationAction;
import com.obbenix.gemfire.cache.ExpirationAttributes;
import com.obbenix.gemfire.cache.Region;

public class CleanExpire implements CustomExpiry<Object, Object> {
    @Override
    public void close() {

    }

    @Override
    public ExpirationAttributes getExpiry(Region.Entry<Object, Object> entry) {
        return new ExpirationAttributes(1, ExpirationAction.DESTROY);
    }
}
