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
	 * @param segment Segment number.
	 * @return
	 */
	Directory getDirectory(Integer segment);

	/**
	 * Close resource: {@link Directory}.
	 *
	 * @param segmentNumber
	 */
	boolean close(String segmentNumber);
}
