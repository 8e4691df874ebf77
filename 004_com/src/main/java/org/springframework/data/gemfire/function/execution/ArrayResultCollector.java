package org.springframework.data.gemfire.function.execution;

import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Joins the arrays the members return into one array of the method's return type: an array from
 * a member is added element by element, any other non-null result as one element.
 */
public class ArrayResultCollector implements ResultCollector<Object, Object> {

	private final Class<?> arrayType;
	private final List<Object> elements = new ArrayList<>();

	public ArrayResultCollector(Class<?> arrayType) {
		this.arrayType = arrayType;
	}

	@Override
	public synchronized Object getResult() throws FunctionException {
		Object array = Array.newInstance(arrayType.getComponentType(), elements.size());
		for (int i = 0; i < elements.size(); i++) {
			Array.set(array, i, elements.get(i));
		}
		return array;
	}

	@Override
	public Object getResult(long timeout, TimeUnit unit) throws FunctionException, InterruptedException {
		return getResult();
	}

	@Override
	public synchronized void addResult(DistributedMember member, Object result) {
		if (result == null) {
			return;
		}
		if (result.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(result); i++) {
				elements.add(Array.get(result, i));
			}
		} else {
			elements.add(result);
		}
	}

	@Override
	public void endResults() {
	}

	@Override
	public synchronized void clearResults() {
		elements.clear();
	}
}
