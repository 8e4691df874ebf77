package com.draledor.adf.grid.view.api;

/**
 * The view manager bean as the row authentication of Lucene queries asks it.
 */
public interface IViewManager {

	/**
	 * The Lucene query that limits the rows of the path the current user may read; blank for no
	 * limit.
	 */
	String authenticateForRowData(String path);
}
