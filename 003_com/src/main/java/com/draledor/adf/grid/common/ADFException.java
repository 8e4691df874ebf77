package com.draledor.adf.grid.common;

/**
 * Unchecked failure of ADF. An optional exception id (an {@link ExceptionTypes} id or a free
 * text id such as "HostRegionNotExist") lets callers tell kinds of failure apart.
 */
public class ADFException extends RuntimeException {

	private static final long serialVersionUID = -2571356823917205391L;

	private String exceptionId;

	public ADFException() {
		super();
	}

	public ADFException(String message) {
		super(message);
	}

	public ADFException(Throwable cause) {
		super(cause);
	}

	public ADFException(String message, Throwable cause) {
		super(message, cause);
	}

	public ADFException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ADFException(String exceptionId, String message) {
		super(message);
		this.exceptionId = exceptionId;
	}

	public ADFException(String exceptionId, String message, Throwable cause) {
		super(message, cause);
		this.exceptionId = exceptionId;
	}

	public ADFException(ExceptionTypes type, String message) {
		this(type.getExceptionId(), message);
	}

	public String getExceptionId() {
		return exceptionId;
	}
}
