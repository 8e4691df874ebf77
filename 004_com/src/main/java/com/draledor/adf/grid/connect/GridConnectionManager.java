/*
 * Wraps connector2 connections in the connect-package GridConnection interface. find borrows a
 * connection from GridUtils and wraps it. The wrapper forwards status, pool and grid-info reads
 * and returns false or null when no connection was borrowed. exist and isConnect both report
 * whether the borrowed connection is connected.
 */
package com.draledor.adf.grid.connect;

import com.gemstone.gemfire.cache.client.Pool;
import com.draledor.adf.grid.connect.attri.ADFPoolAttributes;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.support.hybrid.ADFHybridCacheManager;

public class GridConnectionManager {

	static class GridConnectionImp2 implements GridConnection {
		com.draledor.adf.grid.connector2.GridConnection conn;

		@Override
		public boolean connect() {
			// Opens nothing; it only reports the wrapped connection's current state.
			return conn != null ? conn.isConnected() : false;
		}

		@Override
		public boolean isConnected() {
			return conn != null ? conn.isConnected() : false;
		}

		@Override
		public void close() {

		}

		@Override
		public String getPoolName() {
			return conn != null ? conn.getPool().getName() : null;
		}

		@Override
		public Pool getPool() {
			return conn != null ? conn.getPool() : null;
		}

		public GridInfo fetchGridInfo() {
			return conn != null ? conn.getGridInfo() : null;
		}

		@Override
		public void setGridInfo(GridInfo gridInfo) {
		}

		@Override
		public void setPoolAttributes(ADFPoolAttributes attributes) {

		}

	}

	/**
	 * Always returns a wrapper, even when no connection was borrowed, so callers must check
	 * isConnected.
	 */
	public static GridConnection find(String gridName) {
		com.draledor.adf.grid.connector2.GridConnection conn = GridUtils.borrowConnection(gridName);
		GridConnectionImp2 imp = new GridConnectionImp2();
		imp.conn = conn;
		return imp;
	}

	/**
	 * The pool name of this member's connection to the master grid, or null without one.
	 */
	public static String getMasterPoolName() {
		GridConnection master = ADFHybridCacheManager.getInstance().findMaserConnection();
		return master != null ? master.getPoolName() : null;
	}

	public static boolean isConnect(String gridId) {
		return GridUtils.isGridConnect(gridId);
	}

	public static boolean exist(String gridName) {
		com.draledor.adf.grid.connector2.GridConnection conn = GridUtils.borrowConnection(gridName);
		return conn != null ? conn.isConnected() : false;
	}
}
