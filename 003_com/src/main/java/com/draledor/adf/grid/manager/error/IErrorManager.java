package com.draledor.adf.grid.manager.error;

public interface IErrorManager<V> {

	
	/**
	 * This region path stores the history of error status entries, shared by the implementations.
	 */
	public static final String ERR_HISTORY="/_ADF/ERRORSTAT";

	/**
	 * Log the data error of an event
	 *
	 * @param source the source of the error
	 * @param path   the path before convert to region
	 * @param event  the event may cause issue
	 * @param e      the exception should log
	 */
	public void logError(String source, String path, V event, Exception e);
}
