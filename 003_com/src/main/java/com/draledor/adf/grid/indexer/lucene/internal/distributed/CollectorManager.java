/*
 * Contract for creating named collectors and reducing a collection of them into one result; the
 * second reduce form also receives the region function context of the execution.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IndexResultCollector;

import java.io.IOException;
import java.util.Collection;

/**
 * This interface defines methods to create collectors and reduce their results. 
 * 
 */

public interface CollectorManager<C extends IndexResultCollector> {
	
	public C newCollector(String name);
	
	public C reduce(Collection<C> results) throws IOException;
	
	public C reduce(Collection<C> results, RegionFunctionContext ctx) throws IOException;

}
