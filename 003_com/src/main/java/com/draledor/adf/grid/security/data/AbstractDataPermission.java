/*
 * Holds a role name and a grid permission, and writes them to a GemFire DataSerializer stream as a
 * string followed by an enum, reading them back in the same order.
 */
package com.draledor.adf.grid.security.data;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.draledor.adf.grid.auth.AuthKeyConstants;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AbstractDataPermission implements DataSerializable {

	protected String role;
	protected AuthKeyConstants.GridPermission permission;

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

	/**
	 * Reads role and then permission, the order toData writes them in; changing one method without
	 * the other breaks reading of existing streams.
	 */
	@Override
	public void fromData(DataInput in) throws IOException,
			ClassNotFoundException {
		this.role = DataSerializer.readString(in);
		this.permission = DataSerializer.readEnum(AuthKeyConstants.GridPermission.class, in);
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(role, out);
		DataSerializer.writeEnum(permission, out);
	}


}
