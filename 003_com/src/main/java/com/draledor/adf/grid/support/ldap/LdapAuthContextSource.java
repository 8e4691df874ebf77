package com.draledor.adf.grid.support.ldap;

import org.springframework.ldap.core.support.LdapContextSource;

/**
 * Connections to the LDAP server that bind as a user (getContext(userDn, password)), which checks
 * the user's password.
 */
public class LdapAuthContextSource extends LdapContextSource {

	/**
	 * Takes the current server setting.
	 */
	public void refresh() {
		setUrl(LdapConfigHelper.getProperty(LdapConfigHelper.URL));
		afterPropertiesSet();
	}
}
