package com.draledor.adf.grid.connector2;

import com.gemstone.gemfire.cache.client.Pool;
import com.draledor.adf.grid.connect.domain.GridInfo;

/**
 * A client connection to one grid and its pool.
 */
public interface GridConnection {

	/**
	 * Is Connect.
	 */
	boolean isConnected();
	
	/**
	 * Connect for Gemfire client.
	 */
	boolean connect();
	
	/**
	 * Disconnect for Gemfire client.
	 */
	boolean disconnect();
	
	/**
	 * Return Gemfire Pool.
	 */
	Pool getPool();
	
	/**
	 * The GridInfo.
	 */
	GridInfo getGridInfo();
}
