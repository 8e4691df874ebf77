package com.draledor.adf.grid.auth.impl;

import java.util.Set;

/**
 * What an authenticated user may do on the grids: the user's roles.
 */
public class AuthUserPrivilege {

	private final Set<String> roles;

	public AuthUserPrivilege(Set<String> roles) {
		this.roles = roles;
	}

	/**
	 * The roles themselves, not a copy.
	 */
	public Set<String> getRoles() {
		return roles;
	}
}
