/*
 * A connection to one grid over a GemFire pool: connect it, check it, close it, report its pool,
 * and get or set the GridInfo that describes the grid.
 */
package com.draledor.adf.grid.connect;

import com.gemstone.gemfire.cache.client.Pool;
import com.draledor.adf.grid.connect.attri.ADFPoolAttributes;
import com.draledor.adf.grid.connect.domain.GridInfo;

/**
 * A connection to one grid through a GemFire pool.
 */
public interface GridConnection {

	boolean connect();

	boolean isConnected();

	void close();

	String getPoolName();

	Pool getPool();

	GridInfo fetchGridInfo();

	void setGridInfo(GridInfo gridInfo);

	void setPoolAttributes(ADFPoolAttributes attributes);
}
