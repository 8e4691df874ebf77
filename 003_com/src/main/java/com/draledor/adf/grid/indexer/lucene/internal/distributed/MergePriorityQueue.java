/*
 * Bounded priority queue that merges sorted entries from several sources by comparing their
 * sort-value arrays field by field. It holds one comparator per SortValue, ascending or
 * descending, and places nulls last or first. It builds on Lucene's PriorityQueue, whose top is
 * the least element; insertWithOverflow evicts that element first when the queue is full.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import java.util.Collection;
import java.util.Comparator;

import org.apache.lucene.util.PriorityQueue;

/**
 * 合并排序，根据 order by 的字段依次进行比较
 */
public class MergePriorityQueue extends PriorityQueue<ComparableEntry> {


	/**
	 * The comparators for each sort field
	 */
	protected Comparator[] comparators;

	/**
	 * 可为负值。值>0:null值在最后。值<0:null值在最前。
	 */
	protected final int missingSortCmp;

	public MergePriorityQueue(SortValue[] values, int maxSize) {
		this(values, maxSize, true);
	}

	public MergePriorityQueue(SortValue[] values, int maxSize, boolean sortMissingLast) {
		super(maxSize);

		final int n = values.length;
		this.comparators = new Comparator[n];
		for (int i = 0; i < n; i++) {
			SortValue.Type type = values[i].getType();
			boolean asc = values[i].isAsc();
			comparators[i] = getComparator(type, asc);
		}

		this.missingSortCmp = sortMissingLast ? 1 : -1;
	}

	@Override
	public boolean lessThan(ComparableEntry a, ComparableEntry b) {
		final int n = comparators.length;
		Object[] sortValues1 = a.getSortValue();
		Object[] sortValues2 = b.getSortValue();

		int c = 0;
		for (int i = 0; i < n && c == 0; i++) {
			// The result is negated, so an entry that sorts later counts as less and sits at the
			// top. When the queue is full, insertWithOverflow drops the latest-sorting entry and
			// keeps the first maxSize in sort order. A later field decides only when all earlier
			// ones tie.
			c = -comparators[i].compare(sortValues1[i], sortValues2[i]);
		}

		return c < 0;
	}

	public void addAll(Collection c) {
		if (c == null) {
			return;
		}

		for (Object data : c) {
			insertWithOverflow((ComparableEntry) data);
		}
	}

	private Comparator getComparator(SortValue.Type type, final boolean asc) {
		switch (type) {
		case INT:
		case FLOAT:
		case LONG:
		case DOUBLE:
		case STRING:
			return new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					// Nulls are handled before asc is applied, so with sortMissingLast they follow
					// all values in both directions: compare(null, 5) returns 1.
					if (o1 == null) {
						if (o2 == null) {
							return 0;
						} else {
							return missingSortCmp;
						}
					} else if (o2 == null) {

						return -missingSortCmp;
					}

					Comparable c1 = (Comparable) o1;
					Comparable c2 = (Comparable) o2;
					return asc ? c1.compareTo(c2) : c2.compareTo(c1);
				}
				
			};

		default:
			throw new IllegalStateException("Illegal sort type: " + type);
		}
	}

}
