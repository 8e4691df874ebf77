package com.draledor.adf.grid.master.domain;

/**
 * Whether a registered object still stands, or another grid has taken it over.
 */
public enum ValidStatus {
	VALID, INVALID
}
