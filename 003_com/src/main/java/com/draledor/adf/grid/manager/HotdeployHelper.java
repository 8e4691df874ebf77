/*
 * Keeps one static map from a registry name to its DeployableManager, filled once when the class
 * loads, and looks registries up either by a ManagerTypes value or by a raw name string. Both
 * lookups read the same map, so a string that matches no entry gives null.
 */
package com.draledor.adf.grid.manager;

import com.draledor.adf.grid.manager.hotdeploy.RemoteServiceHDeployableManager;
import com.draledor.adf.grid.support.listener.filter.AsyncEventFilterManager;
import com.draledor.adf.grid.support.listener.filter.RawDataEventFilterManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registries of hot-deployable beans of this JVM, one per ManagerTypes, keyed by the type's
 * name.
 */
public class HotdeployHelper {

	/**
	 * The LinkedHashMap keeps the order of the static block, so iterating the managers yields
	 * remoteService, rawDataFilter, then asyncFilter.
	 */
	private static final Map<String, DeployableManager> managers = new LinkedHashMap<String, DeployableManager>();

	static {
		// The remote-service registry is created here, while the two filter registries are shared
		// instances taken from their own classes.
		managers.put(ManagerTypes.remoteService.name(), new RemoteServiceHDeployableManager());
		managers.put(ManagerTypes.rawDataFilter.name(), RawDataEventFilterManager.getInstance());
		managers.put(ManagerTypes.asyncFilter.name(), AsyncEventFilterManager.getInstance());
	}

	public static DeployableManager getInstance(ManagerTypes type) {
		return managers.get(type.name());
	}

	public static DeployableManager getInstance(String type) {
		return managers.get(type);
	}

	/**
	 * This returns the live map itself, so a change made through it is seen by every later
	 * getInstance call.
	 */
	public static Map<String, DeployableManager> getManagers() {
		return managers;
	}
}
