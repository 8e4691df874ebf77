package com.draledor.adf.grid.indexer.lucene.internal.directory;

/**
 * Lucene directory types.
 * @see IDirectoryProvider
 * 
 *
 */
public enum AdfDirectoryType {
	/**
	 * Directory type {@code REGION}.
	 *
	 */
	REGION,
	/**
	 * Directory type {@code MMAP}, see
	 * {@link org.apache.lucene.store.MMapDirectory}.
	 *
	 */
	MMAP;
}
