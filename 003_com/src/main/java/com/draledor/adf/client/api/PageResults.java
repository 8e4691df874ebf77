package com.draledor.adf.client.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One page of a query: the entries of the page and the number of hits of the whole query.
 */
public class PageResults<V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long totalCount;
	private final List<Map.Entry<String, V>> entries;

	public PageResults(long totalCount, List<Map.Entry<String, V>> entries) {
		this.totalCount = totalCount;
		this.entries = entries;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public List<Map.Entry<String, V>> getEntries() {
		return entries;
	}
}
