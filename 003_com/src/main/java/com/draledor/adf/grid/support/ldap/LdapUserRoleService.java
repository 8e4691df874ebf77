package com.draledor.adf.grid.support.ldap;

import com.google.common.collect.Sets;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.AbstractContextMapper;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.stereotype.Component;

/**
 * Users and their groups in the LDAP directory: finds a user by name (through the pooled user
 * search connections), checks the user's password by binding as the user, and lists the groups
 * the user is a member of.
 */
@Component
public class LdapUserRoleService {

	@Autowired
	@Qualifier("poolingContextSource")
	private ContextSource poolingContextSource;

	@Autowired
	@Qualifier("ldapGroupContextSource")
	private ContextSource ldapGroupContextSource;

	@Autowired
	@Qualifier("ldapAuthContextSource")
	private ContextSource ldapAuthContextSource;

	/**
	 * True when the user exists and the password is the user's. An empty password is refused: an
	 * LDAP bind without password succeeds as an anonymous bind.
	 */
	public boolean authenticate(String username, String password) {
		if (StringUtils.isEmpty(password)) {
			return false;
		}
		String userDn = findUserDn(username);
		if (userDn == null) {
			return false;
		}
		DirContext ctx = null;
		try {
			ctx = ldapAuthContextSource.getContext(userDn, password);
			return true;
		} catch (org.springframework.ldap.AuthenticationException e) {
			LogUtil.getAuditLog().info("LDAP authentication failed. user={}, message={}", userDn, e.getMessage());
			return false;
		} finally {
			LdapUtils.closeContext(ctx);
		}
	}

	/**
	 * The names of the user's groups; null when the user is not in the directory.
	 */
	public Set<String> getUserGroups(String username) {
		String userDn = findUserDn(username);
		if (userDn == null) {
			return null;
		}
		final String nameAttribute = LdapConfigHelper.getProperty(LdapConfigHelper.GROUP_NAME_ATTRIBUTE);
		List<String> groups = new LdapTemplate(ldapGroupContextSource).search(
				LdapQueryBuilder.query().attributes(nameAttribute)
						.filter(LdapConfigHelper.getProperty(LdapConfigHelper.GROUP_FILTER), userDn),
				new AttributesMapper<String>() {
					@Override
					public String mapFromAttributes(Attributes attributes) throws NamingException {
						return (String) attributes.get(nameAttribute).get();
					}
				});
		return Sets.newHashSet(groups);
	}

	/**
	 * The full DN of the one user entry with the name; null when there is none (or more than one).
	 */
	private String findUserDn(String username) {
		if (StringUtils.isEmpty(username)) {
			return null;
		}
		List<String> dns = new LdapTemplate(poolingContextSource).search(
				LdapQueryBuilder.query().filter(LdapConfigHelper.getProperty(LdapConfigHelper.USER_FILTER), username),
				new AbstractContextMapper<String>() {
					@Override
					protected String doMapFromContext(DirContextOperations ctx) {
						return ctx.getNameInNamespace();
					}
				});
		if (dns.size() != 1) {
			LogUtil.getAuditLog().info("LDAP user not found. username={}, entries={}", username, dns.size());
			return null;
		}
		return dns.get(0);
	}
}
