package org.springframework.data.gemfire.function.execution;

import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;

import java.util.concurrent.TimeUnit;

/**
 * Adds up the numbers the members return (RemoteMethod.CollectorTypes.SUM). The sum keeps the
 * members' number type: ints give an Integer, longs a Long, floats and doubles a Double. A null
 * result adds nothing; with no results the sum is 0.
 */
public class SumResultCollector implements ResultCollector<Object, Number> {

	private Number sum = 0;

	@Override
	public synchronized Number getResult() throws FunctionException {
		return sum;
	}

	@Override
	public synchronized Number getResult(long timeout, TimeUnit unit) throws FunctionException, InterruptedException {
		return sum;
	}

	@Override
	public synchronized void addResult(DistributedMember member, Object result) {
		if (result == null) {
			return;
		}
		Number n = (Number) result;
		if (n instanceof Double || n instanceof Float || sum instanceof Double) {
			sum = sum.doubleValue() + n.doubleValue();
		} else if (n instanceof Long || sum instanceof Long) {
			sum = sum.longValue() + n.longValue();
		} else {
			sum = sum.intValue() + n.intValue();
		}
	}

	@Override
	public void endResults() {
	}

	@Override
	public synchronized void clearResults() {
		sum = 0;
	}
}
