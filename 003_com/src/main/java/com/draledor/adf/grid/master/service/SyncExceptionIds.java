/*
 * Holds an identifier string for the missing host region case.
 */
package com.draledor.adf.grid.master.service;

public interface SyncExceptionIds {

	static final String NULL_HOST_REGION = "NULL_HOST_REGION";
}
