package com.draledor.adf.grid.auth.user;

import java.util.Set;

/**
 * A user as the directory knows it: the user's (AD) groups.
 */
public class AuthUserInfo {

	private final Set<String> adGroups;

	public AuthUserInfo(Set<String> adGroups) {
		this.adGroups = adGroups;
	}

	public Set<String> getAdGroups() {
		return adGroups;
	}
}
