package com.draledor.adf.grid.events;

import org.springframework.context.ApplicationEvent;

/**
 * ADF DataStore Event
 *
 */
public class DataStoreEvent extends ApplicationEvent {
	private static final long serialVersionUID = -2518364405581204476L;

	/**
	 * DataStoreLifeCycleListener compares the event source against these strings.
	 */
	public static final String STARTED = "STARTED";
	public static final String STOPPED = "STOPPED";

	public DataStoreEvent(Object source) {
		super(source);
	}

}
