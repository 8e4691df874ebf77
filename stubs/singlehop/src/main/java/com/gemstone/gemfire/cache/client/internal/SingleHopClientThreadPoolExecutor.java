/*
 * Stand-in for a GemFire 8 class that the served GemFire (Apache Geode 1.0.0-incubating.M1)
 * does not have. Only the one call the program makes
 * (GridConnectionImpl, after the client cache is created) is here. In the served GemFire the
 * executor of a client's single-hop operations is a cached thread pool held in a static final
 * field of SingleHopClientExecutor, so nothing is replaced.
 */
package com.gemstone.gemfire.cache.client.internal;

/**
 * Executor of a client's single-hop operations.
 */
public class SingleHopClientThreadPoolExecutor {

	/**
	 * Called once after the client cache is created; the served GemFire's single-hop executor
	 * stays in use.
	 */
	public static void upgradeSingleHopClientThreadPoolExecutor() {
	}
}
