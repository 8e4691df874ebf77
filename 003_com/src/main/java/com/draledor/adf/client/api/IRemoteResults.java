package com.draledor.adf.client.api;

import java.io.Serializable;

/**
 * Result type of a remote method whose results come back through a RemoteResultCollector.
 */
public interface IRemoteResults<T> extends Serializable {
}
