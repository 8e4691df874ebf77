package com.draledor.adf.grid.query;

/**
 * The cached index or results of a paged Lucene query are gone; the block has to be queried
 * again.
 */
public class IndexCacheExpireException extends RuntimeException {

	private static final long serialVersionUID = -4526893405727616466L;

	public IndexCacheExpireException(String message) {
		super(message);
	}
}
