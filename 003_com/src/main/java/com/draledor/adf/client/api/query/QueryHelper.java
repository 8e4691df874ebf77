package com.draledor.adf.client.api.query;

import com.draledor.adf.client.api.ADFCriteria;
import com.draledor.adf.grid.query.criteria.ADFCriteriaImpl;

public class QueryHelper {

	/**
	 * A criteria without field, for keywords or a bare value.
	 */
	public static ADFCriteria buildCriteria() {
		return new ADFCriteriaImpl();
	}

	public static ADFCriteria buildCriteria(String field) {
		return new ADFCriteriaImpl(field);
	}
}
