/*
 * Contract for the full-text index backend of a region path. It covers the lifecycle, repository
 * lookup, per-entry add, update and delete, temporal collections, bucket-level sync and clearing,
 * whole-index clear and rebuild, and queries. AQEventIndexService calls the entry methods once per
 * event and commit once per batch.
 */
package com.draledor.adf.grid.indexer;

import com.draledor.adf.grid.data.temporal.TemporalIndexCollection;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IRepositoryManager;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.lucene.queryparser.flexible.core.QueryNodeException;

public interface IIndexerProvider {
	void open(String regionPath);

	void afterAllBucketsCreate(String regionPath);

	void close(String regionPath);

	IRepositoryManager getRepositoryManager(String regionPath);

	Collection<IIndexRepository> getRepositories(String regionPath);

	IIndexRepository getRepository(String regionPath, Object key);

	void add(String regionPath, Object key, Object value,Object callbackArgument);

	void update(String regionPath, Object key, Object value,Object callbackArgument);

	void delete(String regionPath, Object key,Object callbackArgument);

	/**
	 * Either exception thrown here makes AQEventIndexService return false for the batch.
	 */
	void commit() throws IOException, QueryNodeException;

	void processTemporal(String regionPath, TemporalIndexCollection coll);

	boolean clearIndex(String regionPath);

	boolean rebuildIndex(String regionPath);

	AdfIndexerType getType();

	void synchronizeBucketData(String regionPath, int bucketId) ;
	
	void clearBucketData(String regionPath, int bucketId) ;

	/**
	 * Delegates with a null filter, so an implementer only has to supply the three-argument form.
	 */
	default Set<String> query(String regionPath, String queryStr) {
		return query(regionPath, queryStr, null);
	}
	Set<String> query(String regionPath, String queryStr, String filter);
}
