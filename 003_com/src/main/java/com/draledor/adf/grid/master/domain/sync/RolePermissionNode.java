/*
 * The common node behind the PermissionNode classes nested in GridPermission, RegionPermission and
 * GroupPermission: one role name with a permission and an operation, both AuthKeyConstants enums.
 * Those subclasses add only a serialVersionUID. Because toData and fromData pass getClass(), each
 * subclass hands its own class to DataSerializerExt.
 */
package com.draledor.adf.grid.master.domain.sync;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What one role is granted with an operation: the node of the grid, region and group permissions
 * (each names it as its own PermissionNode).
 */
public class RolePermissionNode implements DataSerializable {

	private static final long serialVersionUID = 2853104913318272109L;

	private String role;
	private AuthKeyConstants.GridPermission permission;
	private AuthKeyConstants.Operations operation;

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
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

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializerExt.toData(this.getClass(), this, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		DataSerializerExt.fromData(this.getClass(), this, in);
	}

	@Override
	public String toString() {
		// The prefix is PermissionNode, not the runtime class name, so every subclass prints the
		// same way.
		return "PermissionNode [role=" + role + ", permission=" + permission + ", operation=" + operation + "]";
	}
}
