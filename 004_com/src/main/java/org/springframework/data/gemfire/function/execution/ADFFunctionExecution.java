package org.springframework.data.gemfire.function.execution;

import com.gemstone.gemfire.cache.execute.Execution;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;

import java.util.concurrent.TimeUnit;

/**
 * Gives ADFFunctionTemplate the package-private execution of Spring Data GemFire and runs it with
 * a collector whose result is returned as it is (SDG's own execute expects an Iterable).
 */
public class ADFFunctionExecution {

	private final AbstractFunctionExecution execution;

	public ADFFunctionExecution(AbstractFunctionExecution execution) {
		this.execution = execution;
	}

	public AbstractFunctionExecution getAbstractFunctionExecution() {
		return execution;
	}

	/**
	 * Executes the function by its id with the execution's args and filter keys, gathering the
	 * results in rc, and returns what the collector GemFire hands back gives as its result,
	 * waiting at most the execution's timeout when one is set.
	 */
	public Object executeUsingResultCollector(ResultCollector<?, ?> rc) {
		Execution exec = execution.getExecution().withArgs(execution.getArgs()).withCollector(rc);
		if (execution.getKeys() != null) {
			exec = exec.withFilter(execution.getKeys());
		}
		ResultCollector<?, ?> results = exec.execute(execution.getFunctionId());
		if (execution.getTimeout() > 0) {
			try {
				return results.getResult(execution.getTimeout(), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new FunctionException(e);
			}
		}
		return results.getResult();
	}
}
