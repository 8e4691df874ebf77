package com.draledor.adf.grid.support.hybrid;

import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.pdx.internal.PeerTypeRegistration;
import com.gemstone.gemfire.pdx.internal.TypeRegistration;
import com.draledor.adf.grid.connect.GridConnection;
import com.draledor.adf.grid.connect.attri.ADFPoolAttributes;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.connector2.impl.GridConnectionImpl;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Connections of a grid member (locator or data server) to other grids: pools created in the
 * member's own cache, one per grid, and the connection to the master grid.
 */
public class ADFHybridCacheManager {

	/**
	 * Grid id of the master connection; its pool is "/pool/_MASTER_".
	 */
	public static final String MASTER_CONNECTION = "_MASTER_";

	private static final ADFHybridCacheManager INST = new ADFHybridCacheManager();

	private final Map<String, GridConnection> connections = new ConcurrentHashMap<String, GridConnection>();

	private volatile GridConnection masterConnection;

	private ADFHybridCacheManager() {
	}

	public static ADFHybridCacheManager getInstance() {
		return INST;
	}

	/**
	 * Connects this member to the master grid at the naming server locators ("host[port],...");
	 * the master grid itself, when no naming server is set, connects to its own locators. Without
	 * either nothing is connected and findMaserConnection() stays null.
	 */
	public synchronized void initDefaultConnection() {
		String locators = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.NAMING_SERVER);
		if (StringUtils.isEmpty(locators) && ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.AS_MASTER_GRID)) {
			locators = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.LOCATORS);
		}
		if (StringUtils.isEmpty(locators)) {
			LogUtil.getCoreLog().warn("No master grid locators ({}) configured, member {} is not connected to a master grid.",
					ADFConfigHelper.ITEMS.NAMING_SERVER.getKey(), ADFConfigHelper.getMemberName());
			return;
		}
		masterConnection = findConnection(MASTER_CONNECTION, locators, true);
		LogUtil.getCoreLog().info("Master grid connection at {}, pool {}", locators, masterConnection.getPoolName());
	}

	public GridConnection findMaserConnection() {
		return masterConnection;
	}

	/**
	 * The connection to the grid; with create, a missing or closed one is (re)connected to the
	 * locators, otherwise the known one (or null) is returned as it is.
	 */
	public GridConnection findConnection(String gridId, String locators, boolean create) {
		GridConnection conn = connections.get(gridId);
		if ((conn != null && conn.isConnected()) || !create) {
			return conn;
		}
		conn = new HybridGridConnection(gridId, ADFConfigHelper.processLocalhost(locators));
		conn.connect();
		connections.put(gridId, conn);
		LogUtil.getCoreLog().info("Connected to grid {} at {}", gridId, locators);
		return conn;
	}

	/**
	 * GemFire refuses a pool in a peer whose PDX registry is in use, and refuses to define a PDX type
	 * in a peer that holds a pool unless its registry was in use before: the pool is created with
	 * the registry marked unused, and the registry marked in use afterwards, so this member keeps
	 * defining its types in its own grid's registry.
	 */
	private static void setPeerPdxRegistryInUse(boolean inUse) {
		GemFireCacheImpl cache = GemFireCacheImpl.getInstance();
		TypeRegistration registration = cache == null ? null : cache.getPdxRegistry().getTypeRegistration();
		if (registration instanceof PeerTypeRegistration) {
			try {
				Field field = PeerTypeRegistration.class.getDeclaredField("typeRegistryInUse");
				field.setAccessible(true);
				field.setBoolean(registration, inUse);
			} catch (ReflectiveOperationException e) {
				LogUtil.getCoreLog().warn("Cannot open a pool beside the PDX registry of this member", e);
			}
		}
	}

	/**
	 * A pool in this member's cache, made by the client connection implementation when connect()
	 * is called.
	 */
	private static final class HybridGridConnection implements GridConnection {
		private final String gridId;
		private final String locators;
		private ADFPoolAttributes attributes = ADFPoolAttributes.getDefaultAttributes();
		private GridConnectionImpl conn;
		private GridInfo gridInfo;

		HybridGridConnection(String gridId, String locators) {
			this.gridId = gridId;
			this.locators = locators;
			this.gridInfo = new GridInfo(gridId, locators);
		}

		@Override
		public boolean connect() {
			setPeerPdxRegistryInUse(false);
			conn = new GridConnectionImpl("", gridId, locators, attributes);
			try {
				return conn.connect();
			} finally {
				setPeerPdxRegistryInUse(true);
			}
		}

		@Override
		public boolean isConnected() {
			Pool pool = getPool();
			return pool != null && !pool.isDestroyed();
		}

		@Override
		public void close() {
			if (conn != null) {
				conn.close();
			}
		}

		@Override
		public String getPoolName() {
			return conn != null ? conn.getPoolName() : null;
		}

		@Override
		public Pool getPool() {
			return conn != null ? conn.getPool() : null;
		}

		@Override
		public GridInfo fetchGridInfo() {
			return gridInfo;
		}

		@Override
		public void setGridInfo(GridInfo gridInfo) {
			this.gridInfo = gridInfo;
		}

		@Override
		public void setPoolAttributes(ADFPoolAttributes attributes) {
			this.attributes = attributes;
		}
	}
}
