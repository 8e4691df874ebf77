package org.springframework.data.gemfire.function.execution;

import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;

import java.util.concurrent.TimeUnit;

/**
 * Keeps one result for methods returning a single value: the first non-null result a member
 * sends; null when none does.
 */
public class SingleResultCollector implements ResultCollector<Object, Object> {

	private Object result;

	@Override
	public synchronized Object getResult() throws FunctionException {
		return result;
	}

	@Override
	public synchronized Object getResult(long timeout, TimeUnit unit) throws FunctionException, InterruptedException {
		return result;
	}

	@Override
	public synchronized void addResult(DistributedMember member, Object result) {
		if (this.result == null) {
			this.result = result;
		}
	}

	@Override
	public void endResults() {
	}

	@Override
	public synchronized void clearResults() {
		result = null;
	}
}
