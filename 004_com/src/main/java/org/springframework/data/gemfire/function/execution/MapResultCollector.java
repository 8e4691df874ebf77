/*
 * Collects the Map results of a function call from every member into one HashMap owned by the
 * collector. All access is synchronized on the collector, so members may add results concurrently.
 */
package org.springframework.data.gemfire.function.execution;

import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Merges the maps the members return for methods returning a Map; a null result adds nothing.
 */
public class MapResultCollector implements ResultCollector<Object, Map<Object, Object>> {

	private final Map<Object, Object> results = new HashMap<>();

	@Override
	public synchronized Map<Object, Object> getResult() throws FunctionException {
		// Hands out the live map rather than a copy, so a later addResult or clearResults changes
		// what the caller holds; the timed variant below ignores its timeout.
		return results;
	}

	@Override
	public synchronized Map<Object, Object> getResult(long timeout, TimeUnit unit) throws FunctionException, InterruptedException {
		return results;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized void addResult(DistributedMember member, Object result) {
		if (result != null) {
			// A key returned by several members keeps the value from whichever result arrived
			// last; a result that is not a Map throws ClassCastException.
			results.putAll((Map<Object, Object>) result);
		}
	}

	@Override
	public void endResults() {
	}

	@Override
	public synchronized void clearResults() {
		results.clear();
	}
}
