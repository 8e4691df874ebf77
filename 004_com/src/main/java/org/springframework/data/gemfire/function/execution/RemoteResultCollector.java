package org.springframework.data.gemfire.function.execution;

import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;

import java.util.concurrent.TimeUnit;

/**
 * The collector for methods returning an IRemoteResults type: each non-null result must be of
 * the method's return type (a ClassCastException otherwise); the first one received is the
 * result, null when no member sends one.
 */
public class RemoteResultCollector implements ResultCollector<Object, Object> {

	private final Class<?> resultType;
	private Object result;

	public RemoteResultCollector(Class<?> resultType) {
		this.resultType = resultType;
	}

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
		if (result == null) {
			return;
		}
		Object value = resultType.cast(result);
		if (this.result == null) {
			this.result = value;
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
