package com.draledor.adf.grid.auth.session;

import com.draledor.adf.grid.auth.impl.AuthUserPrivilege;

/**
 * The login of one user in this JVM: who logged in and the privilege found for the user.
 */
public class AuthInternalSession {

	private final String userId;
	private final AuthUserPrivilege userPrivilege;

	public AuthInternalSession(String userId, AuthUserPrivilege userPrivilege) {
		this.userId = userId;
		this.userPrivilege = userPrivilege;
	}

	public String getUserId() {
		return userId;
	}

	public AuthUserPrivilege getUserPrivilege() {
		return userPrivilege;
	}
}
