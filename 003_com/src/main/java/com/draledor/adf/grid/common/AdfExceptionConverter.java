package com.draledor.adf.grid.common;

/**
 * Turns any failure of a remote call into an ADFException. The cause chain is searched for an
 * exception of a known type (see ExceptionTypes); when found, the result carries that type's id
 * and has the found exception as its cause. An ADFException is returned unchanged, anything else
 * is wrapped.
 */
public class AdfExceptionConverter {

	public static ADFException convertToAdfException(Exception e) {
		Throwable t = e;
		while (t != null) {
			for (ExceptionTypes type : ExceptionTypes.values()) {
				if (type.getExceptionId().equals(t.getClass().getSimpleName())) {
					return new ADFException(type.getExceptionId(), t.getMessage(), t);
				}
			}
			t = t.getCause();
		}
		if (e instanceof ADFException) {
			return (ADFException) e;
		}
		return new ADFException(e.getMessage(), e);
	}
}
