/*
 * Inverts MergePriorityQueue's ordering, so the earliest-sorting entry sits on top and is evicted
 * first.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

public class ReversedMergePriorityQueue extends MergePriorityQueue {

	public ReversedMergePriorityQueue(SortValue[] values, int maxSize) {
		super(values, maxSize);
	}
	
	@Override
	public boolean lessThan(ComparableEntry a, ComparableEntry b) {		
		return !super.lessThan(a, b);
	}

}
