/*
 * Collects each member's top entries into a shared ReversedMergePriorityQueue and hands that live
 * queue to the caller instead of building a copy. Adding and clearing lock the queue. getResult
 * does not lock it, and the timeout overload ignores its arguments.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.draledor.adf.grid.utils.LuceneUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("rawtypes")
public class StreamingSimpleTopEntriesFunctionCollector implements
	ResultCollector<SimpleTopEntriesCollector, ReversedMergePriorityQueue> {
    private SortValue[] s;
    private ReversedMergePriorityQueue queue;

    public StreamingSimpleTopEntriesFunctionCollector(int limit, String orderBys, boolean
            includeSpatial, String path, int sortOrder) {
        s = LuceneUtils.constructQueueSortCriteria(path, orderBys, includeSpatial, sortOrder);
        queue = new ReversedMergePriorityQueue(s, limit);
    }

    @Override
    public ReversedMergePriorityQueue getResult() throws FunctionException {
	// Every call returns the same queue object, so later addResult calls keep changing what the
	// caller holds.
	return queue;
    }

    @Override
    public ReversedMergePriorityQueue getResult(long timeout, TimeUnit unit)
	    throws FunctionException {
	return queue;
    }

    @Override
    public void endResults() {

    }

    @Override
    public void clearResults() {
	// This takes the same lock as addResult, so a clear cannot interleave with an addition.
	synchronized (queue) {
	    queue.clear();
	}
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addResult(DistributedMember memberID,
	    SimpleTopEntriesCollector resultOfSingleExecution) {
	// Each member's entries go into the shared queue while holding the queue's lock.
	List<SimpleTopEntry> topEntries = resultOfSingleExecution.getEntries();
	synchronized (queue) {
	    queue.addAll(topEntries);
	}
    }

}
