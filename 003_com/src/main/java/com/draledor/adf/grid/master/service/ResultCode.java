/*
 * Outcome codes returned by the region path registration and update methods.
 */
package com.draledor.adf.grid.master.service;

public enum ResultCode {
	SUCCESS,
	REPEAT_PATH_EXCPTION,
	FAIL;

}
