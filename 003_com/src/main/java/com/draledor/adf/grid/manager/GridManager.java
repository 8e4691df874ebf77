package com.draledor.adf.grid.manager;

import com.gemstone.gemfire.cache.client.Pool;
import com.draledor.adf.grid.connect.GridConnection;
import com.draledor.adf.grid.connect.GridConnectionManager;
import com.draledor.adf.grid.support.hybrid.ADFHybridCacheManager;

/**
 * Pools of the grids this JVM is connected to.
 */
public class GridManager {

	private static final GridManager INST = new GridManager();

	private GridManager() {
	}

	public static GridManager getInstance() {
		return INST;
	}

	/**
	 * The pool of this member's connection to the master grid, or null while there is none.
	 */
	public Pool getMasterPool() {
		GridConnection conn = ADFHybridCacheManager.getInstance().findMaserConnection();
		return conn != null ? conn.getPool() : null;
	}

	/**
	 * The pool of the connection to the grid, connecting it first when needed; null when the grid
	 * cannot be connected.
	 */
	public Pool getGemFirePool(String gridId) {
		return GridConnectionManager.find(gridId).getPool();
	}
}
