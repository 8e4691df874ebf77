package com.draledor.adf.grid.manager;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.RegionService;
import com.gemstone.gemfire.cache.client.ClientCacheFactory;
import com.gemstone.gemfire.cache.client.Pool;
import com.draledor.adf.grid.support.system.ADFConfigHelper;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Region services for clients whose pools authenticate each user (multiuser-authentication): such
 * a pool is used through an authenticated view of the client cache, not through the cache itself.
 */
public class MultipleUserSupporter {

	/**
	 * Authenticated views by pool name, created once per pool.
	 */
	private static final Map<String, RegionService> views = new ConcurrentHashMap<String, RegionService>();

	/**
	 * The region service to reach the grid with: on a client whose pool to the grid authenticates
	 * each user, the authenticated view of that pool; otherwise the cache of this JVM.
	 */
	public static RegionService getRegionService(String gridId) {
		if (RegionHelper.isClientSide()) {
			Pool pool = GridManager.getInstance().getGemFirePool(gridId);
			if (pool != null && pool.getMultiuserAuthentication()) {
				return getRegionServiceForMultiUser(pool);
			}
		}
		return CacheFactory.getAnyInstance();
	}

	/**
	 * The authenticated view of the client cache on the pool, for the user of this client
	 * (security-username / security-password of the ADF config).
	 */
	public static synchronized RegionService getRegionServiceForMultiUser(Pool pool) {
		RegionService rs = views.get(pool.getName());
		if (rs == null || rs.isClosed()) {
			Properties credentials = new Properties();
			String user = ADFConfigHelper.getProperty("security-username", "");
			credentials.setProperty("userId", user);
			credentials.setProperty("security-username", user);
			credentials.setProperty("security-password", ADFConfigHelper.getProperty("security-password", ""));
			rs = ClientCacheFactory.getAnyInstance().createAuthenticatedView(credentials, pool.getName());
			views.put(pool.getName(), rs);
		}
		return rs;
	}
}
