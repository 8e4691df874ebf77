package com.draledor.adf.grid.support.ldap;

import org.springframework.ldap.core.support.LdapContextSource;

/**
 * Connections to the LDAP server as the manager account, for searching either the users
 * (ldapUserRefresh) or the groups (ldapGroupRefresh): the base is the users' or the groups' entry.
 */
public class LdapUserContextSource extends LdapContextSource {

	/**
	 * Takes the current settings, with the users' entry as base.
	 */
	public void ldapUserRefresh() {
		refresh(LdapConfigHelper.getProperty(LdapConfigHelper.USER_BASE));
	}

	/**
	 * Takes the current settings, with the groups' entry as base.
	 */
	public void ldapGroupRefresh() {
		refresh(LdapConfigHelper.getProperty(LdapConfigHelper.GROUP_BASE));
	}

	private void refresh(String base) {
		setUrl(LdapConfigHelper.getProperty(LdapConfigHelper.URL));
		setUserDn(LdapConfigHelper.getProperty(LdapConfigHelper.MANAGER_DN));
		setPassword(LdapConfigHelper.getProperty(LdapConfigHelper.MANAGER_PASSWORD));
		setBase(base);
		afterPropertiesSet();
	}
}
