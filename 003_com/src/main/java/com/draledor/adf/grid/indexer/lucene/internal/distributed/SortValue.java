package com.draledor.adf.grid.indexer.lucene.internal.distributed;

/**
 * Type and direction of one sort field, used to compare the sort values of entries from several
 * buckets or members in a MergePriorityQueue.
 */
public class SortValue {

	public enum Type {
		INT, FLOAT, LONG, DOUBLE, STRING
	}

	private Type type;
	private boolean asc;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public boolean isAsc() {
		return asc;
	}

	public void setAsc(boolean asc) {
		this.asc = asc;
	}
}
