package com.draledor.adf.grid.auth;

import com.draledor.adf.grid.auth.exception.AuthException;
import com.draledor.adf.grid.auth.impl.AuthSessionContextHelper;
import com.draledor.adf.grid.auth.session.AuthInternalSession;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.ldap.LdapUserRoleService;
import com.draledor.adf.grid.utils.LogUtil;

/**
 * Checks users against the LDAP directory and logs them in: a login binds the user's session to
 * the current thread (AuthSessionContextHelper).
 */
public class AuthTokenManager {

	/**
	 * Throws AuthException when the user is unknown or the password is wrong.
	 */
	public static void verify(String username, String password) {
		LdapUserRoleService ldapService = ADFContext.getBean(LdapUserRoleService.class);
		if (ldapService == null) {
			throw new AuthException("No LDAP service to authenticate user " + username);
		}
		if (!ldapService.authenticate(username, password)) {
			throw new AuthException("Wrong username or password. username=" + username);
		}
		LogUtil.getAuditLog().info("Authentication successful. username={}", username);
	}

	/**
	 * Verifies the user, then binds a session with the user's privilege (roles) to the current
	 * thread and returns it.
	 */
	public static AuthInternalSession login(String username, String password) {
		verify(username, password);
		AuthService authService = ADFContext.getBean(AuthService.class);
		AuthInternalSession session = new AuthInternalSession(username, authService.getAuthUserPrivilege(username));
		AuthSessionContextHelper.setTlSession(session);
		return session;
	}
}
