/*
 * Kinds of grid object recorded in GridObjectsMeta.
 */
package com.draledor.adf.grid.security.data;

public enum GridObjectType {
		REGION,
		REMOTE_SERVICE,
		GRID,
		GROUP
	}
