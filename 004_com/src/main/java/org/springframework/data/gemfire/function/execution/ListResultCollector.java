package org.springframework.data.gemfire.function.execution;

import com.gemstone.gemfire.distributed.DistributedMember;

/**
 * The collector for methods returning a List: the view2 collector of the same name (a List from a
 * member is added element by element, anything else as one item), with results from several
 * members added one at a time.
 */
public class ListResultCollector extends com.draledor.adf.grid.view2.common.ListResultCollector {

	@Override
	public synchronized void addResult(DistributedMember member, Object result) {
		super.addResult(member, result);
	}
}
