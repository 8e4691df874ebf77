/*
 * Static entry point over one shared GridConnectionManagerImpl for borrowing connections, mapping
 * paths to grids and connecting naming servers. The naming-server methods read ADFConfigHelper's
 * private serverConfig through reflection. Each key "naming.server.<id>" yields a naming id and a
 * locator string; localhost is processed, the naming is registered with the manager and then
 * connected. "_COMPUTING" namings use connectComputing. Both scanning methods end by marking
 * ClientRegionHelper active.
 */
package com.draledor.adf.grid.connector2;

import com.gemstone.gemfire.cache.client.Pool;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.connector2.impl.GridConnectionImpl;
import com.draledor.adf.grid.connector2.impl.GridConnectionManagerImpl;
import com.draledor.adf.grid.connector2.impl.NamingInfo;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.lang.reflect.Field;
import java.util.Properties;

public final class GridUtils {

	public final static String COMPUTING_GRID = "_COMPUTING";
	public final static String COMPUTING_ROUTING = "/_compute_routing";

	private final static GridConnectionManagerImpl managerInstanc = new GridConnectionManagerImpl();

	public final static GridConnectionManagerImpl manager() {
		return managerInstanc;
	}

	/**
	 * Without a grid id, the path is mapped to the default grid of the service context.
	 */
	public final synchronized static void addLocalPath(String fullPath) {
		String gridId = ADFServiceContext.defaultGrid();
		manager().addPath2GridMapping(gridId, fullPath);
	}

	public final synchronized static void addLocalPath(String gridId, String fullPath) {
		manager().addPath2GridMapping(gridId, fullPath);
	}

	public final static GridConnection borrowMasterGridConnection(String naming) {
		return managerInstanc.borrowMasterGridConnection(naming);
	}

	public final static GridConnection borrowMasterGridConnection() {
		return managerInstanc.borrowMasterGridConnection();
	}

	public final static GridConnection borrowConnection(String gridId) {
		return managerInstanc.borrowConnection(gridId);
	}

	/**
	 * The master grid is borrowed first, then the grid that owns the region path.
	 */
	public final static void verifyConnection(String naming, String regionPath) {
		// Master grid.
		GridUtils.borrowMasterGridConnection(naming);
		// Get gridId by regionPath.
		// Check if connect, and then try to connect if not.
		String gridId = getGridIdByPath(regionPath);
		GridUtils.borrowConnection(gridId);
	}

	public final static String getGridIdByPath(String path) {
		return managerInstanc.getGridIdByPath(path);
	}

	public final static boolean connect() {
		return managerInstanc.connect(null);
	}

	public final static boolean connect(String naming) {
		return managerInstanc.connect(naming);
	}

	public final static boolean connect(NamingInfo namingInfo) {
		// Matched ignoring case, so "_computing" also takes the computing connect path.
		if (COMPUTING_GRID.equalsIgnoreCase(namingInfo.namingId)) {
			return managerInstanc.connectComputing(namingInfo);
		}
		return managerInstanc.connect(namingInfo.namingId);
	}

	public final static boolean isConnect(String group) {
		return managerInstanc.isConnect(group);
	}

	public final static boolean isGridConnect(String gridId) {
		GridConnection conn = managerInstanc.borrowConnection(gridId);
		// False when no connection is returned, as well as when it is not connected.
		return conn != null && conn.isConnected();
	}

	public final static GridConnection createGridConnection(String gridId, String locators) {
		// Localhost entries in the locator string are processed before the connection is built;
		// the connection is only constructed here and is not connected.
		locators = ADFConfigHelper.processLocalhost(locators);
		GridConnection conn = new GridConnectionImpl(gridId, locators);
		return conn;
	}

	public final static void connectComputeCache() {
		Properties props = null;
		try {
			// serverConfig is a static field, so the class object passed to get is ignored.
			Field f = ADFConfigHelper.class.getDeclaredField("serverConfig");
			f.setAccessible(true);
			props = (Properties) f.get(ADFConfigHelper.class);
			f.setAccessible(false);
		} catch (Exception e) {
		}
		final String prefix = "naming.server";
		props.entrySet().iterator().forEachRemaining(e -> {
			// The bare "naming.server" key is the main naming server and is skipped; only suffixed
			// keys count as extra.
			if (e.getKey().toString().startsWith(prefix) && !e.getKey().equals(prefix)) {
				LogUtil.getCoreLog().info("Found extra naming server," + e.getKey() + ":" + e.getValue());
				String key = e.getKey().toString();
				// Example: "naming.server.200A" has the 13-character prefix plus a dot, so the
				// substring from index 14 gives "200A".
				String namingId = key.substring(prefix.length() + 1, key.length());// naming.server.200A

				// Only the computing naming is registered and connected here; other extra namings
				// are skipped.
				if(COMPUTING_GRID.equalsIgnoreCase(namingId)){
					String locators = e.getValue().toString();
					locators = ADFConfigHelper.processLocalhost(locators);
					NamingInfo namingInfo = managerInstanc.addExtraNaming(namingId, locators);
					connect(namingInfo);
				}
			}
		});
		// Marked active even when no computing naming was found in the configuration.
		ClientRegionHelper.setActived(true);
	}
	
	/**
	 * Connect extra naming - locator
	 */
	public final static void processExtraNaming() {
		Properties props = null;
		try {
			Field f = ADFConfigHelper.class.getDeclaredField("serverConfig");
			f.setAccessible(true);
			props = (Properties) f.get(ADFConfigHelper.class);
			f.setAccessible(false);
		} catch (Exception e) {
		}
		final String prefix = "naming.server";
		props.entrySet().iterator().forEachRemaining(e -> {
			if (e.getKey().toString().startsWith(prefix) && !e.getKey().equals(prefix)) {
				LogUtil.getCoreLog().info("Found extra naming server," + e.getKey() + ":" + e.getValue());
				String key = e.getKey().toString();
				String namingId = key.substring(prefix.length() + 1, key.length());// naming.server.200A

				// Unlike connectComputeCache, every suffixed naming is registered and connected,
				// and connect(NamingInfo) still routes "_COMPUTING" to connectComputing.
				String locators = ADFConfigHelper.processLocalhost(e.getValue().toString());
				NamingInfo namingInfo = managerInstanc.addExtraNaming(namingId, locators);
				connect(namingInfo);
			}
		});
		ClientRegionHelper.setActived(true);
	}

	/**
	 * The Pool comes from whatever connection the manager lends for this grid id.
	 */
	public final static Pool getGemFirePool(String gridId) {
		GridConnection connection = managerInstanc.borrowConnection(gridId);
		return connection.getPool();
	}
	
	public final static void addPath(String naming,String fullPath){
		managerInstanc.addPath(naming,fullPath);
	}

	/**
	 * Registers the path under the "_COMPUTING" naming.
	 */
	public final static void addComputingPath(String fullPath){
		managerInstanc.addPath(COMPUTING_GRID,fullPath);
	}
}
