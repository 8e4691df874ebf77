package com.draledor.adf.grid.utils;

import com.draledor.adf.grid.indexer.lucene.AdfLuceneHelper;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.SortValue;

/**
 * Lucene helpers for the result collectors.
 */
public class LuceneUtils {

	/**
	 * The types and directions of the order fields of a query, with the distance sort when
	 * includeSpatial and the _id_ sort last, in the order the sort values of its hits come in.
	 */
	public static SortValue[] constructQueueSortCriteria(String path, String orderBys, boolean includeSpatial, int sortOrder) {
		return AdfLuceneHelper.constructQueueSortCriteria(path, orderBys, includeSpatial, sortOrder);
	}
}
