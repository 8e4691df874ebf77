/*
 * Grant of a permission and an operation to a role on a resource group. The group id and the
 * serialization come from AbstractAndGroup. This class adds only the role, the permission, the
 * operation and the key.
 */
package com.draledor.adf.grid.master.domain;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.auth.AuthKeyConstants;

/**
 * What a role is granted on a resource group (_HOST/GROUP_PRIVILEGES).
 */
public class GroupPrivileges extends AbstractAndGroup {

	private static final long serialVersionUID = 8864242583323748935L;

	private String roleId;
	private AuthKeyConstants.GridPermission permission;
	private AuthKeyConstants.Operations operation;

	/**
	 * GemFire needs a public no-argument constructor to create the object before fromData fills
	 * it.
	 */
	public GroupPrivileges() {
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public AuthKeyConstants.GridPermission getPermission() {
		return permission;
	}

	public void setPermission(AuthKeyConstants.GridPermission permission) {
		this.permission = permission;
	}

	public AuthKeyConstants.Operations getOperation() {
		return operation;
	}

	public void setOperation(AuthKeyConstants.Operations operation) {
		this.operation = operation;
	}

	/**
	 * {"groupId":..,"roleId":..,"permission":..,"operation":..}, the form
	 * SecurityConfigService.getGroupPrivilegesKey builds to look a privilege up.
	 */
	public String genarateKey() {
		JsonObject key = JsonObject.create();
		// groupId is private to AbstractAndGroup, so it is read through the inherited getter.
		key.append("groupId", getGroupId());
		key.append("roleId", roleId);
		key.append("permission", permission);
		key.append("operation", operation);
		return key.toJson();
	}
}
