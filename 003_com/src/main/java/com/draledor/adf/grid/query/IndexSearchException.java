package com.draledor.adf.grid.query;

/**
 * A member could not run a Lucene query (its query or filter does not parse, for one).
 */
public class IndexSearchException extends Exception {

	private static final long serialVersionUID = 3317431385614434522L;

	public IndexSearchException(String message) {
		super(message);
	}
}
