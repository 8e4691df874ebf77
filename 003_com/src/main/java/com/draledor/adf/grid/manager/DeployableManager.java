package com.draledor.adf.grid.manager;

import java.util.Map;

/**
 * A registry of hot-deployable beans (remote services, filters) by id.
 */
public interface DeployableManager {

	void register(String srvId, Object bean);

	void unregister(String srvId);

	<T> Map<String, T> getRegistry();

	<S> S getService(String srvId);
}
