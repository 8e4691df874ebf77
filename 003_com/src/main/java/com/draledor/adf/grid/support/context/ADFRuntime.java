package com.draledor.adf.grid.support.context;

import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.ADFConfigHelper.TYPES;

/**
 * What this JVM runs as. The node type is CLIENT until a start command (Locator, data server)
 * sets its own; whether the grid is the master grid and its id come from ADFConfigHelper.
 */
public class ADFRuntime {

	private static final ADFRuntime runtime = new ADFRuntime();

	private volatile TYPES nodeType = TYPES.CLIENT;

	private ADFRuntime() {
	}

	public static ADFRuntime getRuntime() {
		return runtime;
	}

	public void setNodeType(TYPES nodeType) {
		this.nodeType = nodeType;
	}

	public boolean isClientSide() {
		return nodeType == TYPES.CLIENT;
	}

	/**
	 * A member of the grid itself: a locator or a data server.
	 */
	public boolean isServerSide() {
		return nodeType == TYPES.LOCATOR || nodeType == TYPES.DATASTORE;
	}

	public boolean isLocatorSide() {
		return nodeType == TYPES.LOCATOR;
	}

	public boolean isDataStoreSide() {
		return nodeType == TYPES.DATASTORE;
	}

	/**
	 * This grid is the master grid (ITEMS.AS_MASTER_GRID).
	 */
	public boolean isMaster() {
		return ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.AS_MASTER_GRID);
	}

	public boolean isMasterDataStore() {
		return isMaster() && isDataStoreSide();
	}

	public String currentGridId() {
		return ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);
	}
}
