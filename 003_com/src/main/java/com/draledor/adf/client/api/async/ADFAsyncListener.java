package com.draledor.adf.client.api.async;

/**
 * A bean of this type is registered with AsyncListenerManager when a server context creates it.
 */
public interface ADFAsyncListener {
}
