/*
 * Holds the settings a client pool is built from, with no setters, so the values are fixed once an
 * instance exists. A plain new instance carries GemFire's PoolFactory defaults plus
 * read-serialized PDX; getDefaultAttributes starts from one and overrides single-hop, multi-user
 * authentication, read timeout and retry attempts with ADF config values, keeping the default when
 * a key is absent. The other four pool settings are never read from config here. toString prints
 * all nine fields, which makes it useful for logging the pool a client actually got.
 */
package com.draledor.adf.grid.connect.attri;

import com.gemstone.gemfire.cache.client.PoolFactory;
import com.draledor.adf.grid.connector2.ADFConntionConstant;
import com.draledor.adf.grid.support.system.ADFConfigHelper;

/**
 * Settings of a client pool. The defaults take the client.pool.* and client.multiple.user.enabled
 * settings from the ADF config, and GemFire's pool defaults for the rest; values are read as PDX
 * instances.
 */
public class ADFPoolAttributes {

	private boolean prSingleHopEnabled = PoolFactory.DEFAULT_PR_SINGLE_HOP_ENABLED;
	private boolean multiuserAuthentication = PoolFactory.DEFAULT_MULTIUSER_AUTHENTICATION;
	private int readTimeout = PoolFactory.DEFAULT_READ_TIMEOUT;
	private int retryAttempts = PoolFactory.DEFAULT_RETRY_ATTEMPTS;
	private int maxConnections = PoolFactory.DEFAULT_MAX_CONNECTIONS;
	private int minConnections = PoolFactory.DEFAULT_MIN_CONNECTIONS;
	private int freeConnectionTimeout = PoolFactory.DEFAULT_FREE_CONNECTION_TIMEOUT;
	private boolean subscriptionEnabled = PoolFactory.DEFAULT_SUBSCRIPTION_ENABLED;
	/**
	 * Starts as true rather than from a PoolFactory constant, and nothing in this class changes
	 * it.
	 */
	private boolean pdxReadSerialized = true;

	/**
	 * Each lookup passes the field's current value as its fallback text, so a missing key
	 * round-trips the default; for example, with no timeout key readTimeout stays
	 * PoolFactory.DEFAULT_READ_TIMEOUT. A non-numeric timeout or retry value makes
	 * Integer.parseInt throw NumberFormatException, while parseBoolean turns any text other than
	 * "true" (any case) into false.
	 */
	public static ADFPoolAttributes getDefaultAttributes() {
		ADFPoolAttributes attr = new ADFPoolAttributes();
		attr.prSingleHopEnabled = Boolean.parseBoolean(ADFConfigHelper.getProperty(ADFConntionConstant.CLIENT_POOL_SINGLEHOP,
				String.valueOf(attr.prSingleHopEnabled)));
		attr.multiuserAuthentication = Boolean.parseBoolean(ADFConfigHelper.getProperty(
				ADFConntionConstant.CLIENT_POOL_NULTIPLE_USER_ENABLED, String.valueOf(attr.multiuserAuthentication)));
		attr.readTimeout = Integer.parseInt(ADFConfigHelper.getProperty(ADFConntionConstant.CLIENT_POOL_TIMEOUT,
				String.valueOf(attr.readTimeout)));
		attr.retryAttempts = Integer.parseInt(ADFConfigHelper.getProperty(ADFConntionConstant.CLIENT_POOL_RETRY,
				String.valueOf(attr.retryAttempts)));
		// maxConnections, minConnections, freeConnectionTimeout and subscriptionEnabled leave here
		// with their GemFire defaults.
		return attr;
	}

	public boolean isPrSingleHopEnabled() {
		return prSingleHopEnabled;
	}

	public boolean isMultiuserAuthentication() {
		return multiuserAuthentication;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public int getRetryAttempts() {
		return retryAttempts;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public int getMinConnections() {
		return minConnections;
	}

	public int getFreeConnectionTimeout() {
		return freeConnectionTimeout;
	}

	public boolean isSubscriptionEnabled() {
		return subscriptionEnabled;
	}

	public boolean isPdxReadSerialized() {
		return pdxReadSerialized;
	}

	@Override
	public String toString() {
		return "ADFPoolAttributes [prSingleHopEnabled=" + prSingleHopEnabled + ", multiuserAuthentication=" + multiuserAuthentication
				+ ", readTimeout=" + readTimeout + ", retryAttempts=" + retryAttempts + ", maxConnections=" + maxConnections
				+ ", minConnections=" + minConnections + ", freeConnectionTimeout=" + freeConnectionTimeout + ", subscriptionEnabled="
				+ subscriptionEnabled + ", pdxReadSerialized=" + pdxReadSerialized + "]";
	}
}
