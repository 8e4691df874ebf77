package com.draledor.adf.grid.common;

/**
 * Known kinds of ADFException. The id of a type that stands for an exception class is that
 * class's simple name, so AdfExceptionConverter can recognise it in a cause chain.
 */
public enum ExceptionTypes {

	/** the master refused data, e.g. a region path already registered by another grid */
	invalidDataException("InvalidDataException"),

	/** a grid name already held on the master with different locators */
	invalideGridName("InvalideGridName");

	private final String exceptionId;

	private ExceptionTypes(String exceptionId) {
		this.exceptionId = exceptionId;
	}

	public String getExceptionId() {
		return exceptionId;
	}
}
