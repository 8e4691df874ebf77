package com.draledor.adf.grid.security.principal;

import com.draledor.adf.grid.auth.AuthKeyConstants.GridPermission;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An authenticated grid user: the user name, the user's roles and, once the grid access decision
 * has run, the grid-wide operations the roles hold, by kind of grid permission (ALLOW: on the
 * whole grid; DEPENDS_ON: on some of its objects).
 */
public class UsernamePrincipal_v3 implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String userName;
	private Set<String> roles = new HashSet<String>();
	private final Map<GridPermission, Set<String>> operations = new HashMap<GridPermission, Set<String>>();

	public UsernamePrincipal_v3(String userName) {
		this.userName = userName;
	}

	@Override
	public String getName() {
		return userName;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * The roles themselves, not a copy: callers add roles to it.
	 */
	public Set<String> getRoles() {
		return roles;
	}

	public void setRoles(Set<String> roles) {
		this.roles = roles;
	}

	/**
	 * Records that the roles hold the permission, with the given operations (none when null).
	 */
	public void addOperations(GridPermission permission, Set<String> ops) {
		Set<String> held = operations.get(permission);
		if (held == null) {
			held = new HashSet<String>();
			operations.put(permission, held);
		}
		if (ops != null) {
			held.addAll(ops);
		}
	}

	public boolean containsPermission(GridPermission permission) {
		return operations.containsKey(permission);
	}

	/**
	 * The operations held under the permission; null when the roles do not hold it.
	 */
	public Set<String> getOperations(GridPermission permission) {
		return operations.get(permission);
	}
}
