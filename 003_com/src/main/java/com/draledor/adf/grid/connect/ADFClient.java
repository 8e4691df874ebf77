package com.draledor.adf.grid.connect;

import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

/**
 * Client connection entry points for job modules.
 */
public class ADFClient {

	/**
	 * Connects this JVM to the grid whose locators ("host[port],...") are given; the first
	 * connection creates the client cache.
	 */
	public static boolean connectGrid(String locators) {
		String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);
		boolean connected = GridUtils.createGridConnection(gridId, locators).connect();
		LogUtil.getCoreLog().info("Connect to grid {} at {}: {}", gridId, locators, connected);
		return connected;
	}

	/**
	 * Connects through the connection manager: the naming server (the master grid's locators)
	 * first, then the named grid, which the master grid locates.
	 */
	public static boolean connectCm(String namingServer, String gridId) {
		ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER, namingServer);
		GridUtils.connect();
		boolean connected = GridUtils.isGridConnect(gridId);
		LogUtil.getCoreLog().info("Connect to grid {} by naming server {}: {}", gridId, namingServer, connected);
		return connected;
	}
}
