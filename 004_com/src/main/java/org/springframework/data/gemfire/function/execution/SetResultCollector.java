package org.springframework.data.gemfire.function.execution;

import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The union of the members' results for methods returning a Set: a Collection from a member is
 * added element by element, anything else as one item.
 */
public class SetResultCollector implements ResultCollector<Object, Set<Object>> {

	private final Set<Object> results = new HashSet<>();

	@Override
	public synchronized Set<Object> getResult() throws FunctionException {
		return results;
	}

	@Override
	public synchronized Set<Object> getResult(long timeout, TimeUnit unit) throws FunctionException, InterruptedException {
		return results;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized void addResult(DistributedMember member, Object result) {
		if (result instanceof Collection) {
			results.addAll((Collection<Object>) result);
		} else {
			results.add(result);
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
