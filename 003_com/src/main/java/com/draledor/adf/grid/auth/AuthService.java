package com.draledor.adf.grid.auth;

import com.draledor.adf.grid.auth.impl.AuthUserPrivilege;
import com.draledor.adf.grid.auth.session.AuthInternalSession;
import com.draledor.adf.grid.auth.user.AuthUserInfo;
import com.draledor.adf.grid.master.service.UserRoleService;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.ldap.LdapUserRoleService;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Users as the grids see them: login, the user's directory groups, and the roles those groups
 * give (through the local group-to-role mapping file and, on the master grid's data servers, the
 * USER_ROLE_GROUPS mapping kept by the security configuration).
 */
@Component
public class AuthService {

	@Autowired
	private LdapUserRoleService ldapUserRoleService;

	/**
	 * See AuthTokenManager.login: throws AuthException for a wrong user or password.
	 */
	public AuthInternalSession login(String username, String password) {
		return AuthTokenManager.login(username, password);
	}

	/**
	 * Null when the user is not in the directory.
	 */
	public AuthUserInfo getAuthUserInfo(String userId) {
		Set<String> groups = ldapUserRoleService.getUserGroups(userId);
		if (groups == null) {
			return null;
		}
		return new AuthUserInfo(groups);
	}

	/**
	 * Null when the user is not in the directory. The roles are a new set on each call.
	 */
	public AuthUserPrivilege getAuthUserPrivilege(String userId) {
		AuthUserInfo userInfo = getAuthUserInfo(userId);
		if (userInfo == null) {
			return null;
		}
		Set<String> roles = SecUtils.mappingLocalUserRoles(userInfo.getAdGroups());
		if (ADFRuntime.getRuntime().isMasterDataStore()) {
			UserRoleService userRoleService = ADFContext.getBean(UserRoleService.class);
			roles.addAll(userRoleService.getUserRolesByUserGroupsFromRegion(userInfo.getAdGroups()));
		}
		return new AuthUserPrivilege(roles);
	}
}
