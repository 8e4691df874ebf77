/*
 * Connector exception whose constructors hand their arguments unchanged to the matching
 * ADFException constructor, one of which also takes an exception id.
 */
package com.draledor.adf.grid.connector2;

import com.draledor.adf.grid.common.ADFException;

public class ADFConnectException extends ADFException {

	public ADFConnectException() {
		super();
	}

	public ADFConnectException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ADFConnectException(String message, Throwable cause) {
		super(message, cause);
	}

	public ADFConnectException(String exceptionId, String message, Throwable cause) {
		super(exceptionId, message, cause);
	}

	public ADFConnectException(String message) {
		super(message);
	}

	public ADFConnectException(Throwable cause) {
		super(cause);
	}

}
