package com.draledor.adf.grid.support.listener.filter;

import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.draledor.adf.grid.manager.error.ErrorManager;
import com.draledor.adf.grid.manager.error.ErrorTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the events a filter failed on and writes them to the async queue error store. Between
 * start() and stop() the events of this thread are kept and written at stop(); outside of that
 * they are written at once.
 */
public class FilterErrorCollector {

	private static final ThreadLocal<List<AsyncEvent>> errors = new ThreadLocal<List<AsyncEvent>>();

	public static void start() {
		errors.set(new ArrayList<AsyncEvent>());
	}

	public static void recordOne(AsyncEvent event) {
		List<AsyncEvent> list = errors.get();
		if (list == null) {
			logError(event);
		} else {
			list.add(event);
		}
	}

	public static void stop() {
		List<AsyncEvent> list = errors.get();
		errors.remove();
		if (list == null) {
			return;
		}
		for (AsyncEvent event : list) {
			logError(event);
		}
	}

	private static void logError(AsyncEvent event) {
		ErrorManager.asyncQueueError().logError(ErrorTypes.VIEW.name(), event.getRegion().getFullPath(), event, null);
	}
}
