package com.draledor.adf.grid.indexer.lucene.internal.directory;

import org.apache.lucene.store.Directory;

/**
 * An interface which provides a lucene index Directory.
 * <p>The factory used for create a new {@code IDirectoryProvider} is {@code AdfDirectoryFactory}.
 * {@code
 * 	IDirectoryProvider provider1 = AdfDirectoryFactory.getInstance()
 * 										.getProvider(regionPath);
 * }
 * <p>Use this {@code Directory dir = provider1.getDirectory();} to get a {@code Directory}.
 * 
 *
 */
public interface IDirectoryProvider {
	/**
	 * @see org.apache.lucene.store.Directory
	 *
	 * @return
	 */
	Directory getDirectory();

	/**
	 * @see org.apache.lucene.store.Directory
	 * @param bucketId Bucket id.
	 * @return
	 */
	Directory getDirectory(Integer bucketId);

	/**
	 * Close resource: {@link Directory}.
	 *
	 * @param fullPath
	 */
	boolean close(String fullPath);
}
