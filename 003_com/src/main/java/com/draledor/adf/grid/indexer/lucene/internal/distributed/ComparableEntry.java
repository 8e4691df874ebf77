/*
 * Exposes an entry's sort values, which MergePriorityQueue compares position by position.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

public interface ComparableEntry {
	
	Object[] getSortValue();

}
