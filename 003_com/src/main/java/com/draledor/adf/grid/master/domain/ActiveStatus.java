package com.draledor.adf.grid.master.domain;

/**
 * Whether a registered path or service is in use by its grid.
 */
public enum ActiveStatus {
	ACTIVE, INACTIVE
}
