/*
 * Supplies Lucene directories kept on the local file system, under the path that
 * AdfLuceneHelper.getMmapPath derives from a region path. getDirectory opens one directory for the
 * whole region or one subdirectory per bucket. When opening fails it logs the error and returns
 * null, and close deletes the tree on disk.
 */
package com.draledor.adf.grid.indexer.lucene.internal.directory.impl;

import com.draledor.adf.grid.indexer.lucene.AdfLuceneHelper;
import com.draledor.adf.grid.indexer.lucene.internal.directory.IDirectoryProvider;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Memory Map Directory
 */
public class MMapDirectoryProvider implements IDirectoryProvider {

	private String regionPath;

	public MMapDirectoryProvider(String regionPath) {
		this.regionPath = regionPath;
	}

	public Directory getDirectory() {
		Directory dir = null;
		try {
			dir = FSDirectory.open(AdfLuceneHelper.getMmapPath(regionPath));
		} catch (IOException e) {
			LogUtil.getCoreLog().error("Create MMapDirectory fail", e);
		}

		return dir;
	}

	public Directory getDirectory(Integer bucketId) {
		Directory dir = null;
		// Each bucket gets its own subdirectory named by its id, e.g. bucket 7 opens <mmap
		// path>/7.
		Path path = Paths.get(AdfLuceneHelper.getMmapPath(regionPath).toString(), bucketId.toString());
		try {
			dir = FSDirectory.open(path);
		} catch (IOException e) {
			LogUtil.getCoreLog().error("Create MMapDirectory fail", e);
		}

		return dir;

	}
	
	@Override
	public boolean close(String fullPath) {
		// The path comes from the fullPath argument, not the stored regionPath; deleteQuietly
		// removes the directory recursively and reports failure as false instead of throwing.
		File file = AdfLuceneHelper.getMmapPath(fullPath).toFile();
		boolean deleted = FileUtils.deleteQuietly(file);
		LogUtil.getCoreLog().info("Indexer used dir:{} deleted:{}", file, deleted);
		return deleted;
	}
}
