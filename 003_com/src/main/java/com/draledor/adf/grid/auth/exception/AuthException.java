package com.draledor.adf.grid.auth.exception;

/**
 * A user could not be authenticated: unknown user or wrong password.
 */
public class AuthException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AuthException(String message) {
		super(message);
	}
}
