package com.draledor.adf.grid.support.listener.filter;

import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;

import java.util.List;

/**
 * A filter that gets every batch of the path async queues, through AsyncEventFilterManager.
 */
public interface IAsyncEventFilter {

	/**
	 * @return false when every event of the batch failed
	 */
	boolean processEvents(List<AsyncEvent> events);
}
