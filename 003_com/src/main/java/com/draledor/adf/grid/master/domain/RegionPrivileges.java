/*
 * Records one grant: a role's permission and operation on one region path of one grid. All five
 * fields make up the key from genarateKey. A role can therefore hold several grants on the same
 * path as long as the permission or the operation differs. Serialization hands the runtime class
 * and the instance to DataSerializerExt.
 */
package com.draledor.adf.grid.master.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What a role is granted on a region path of a grid (_HOST/REGION_PRIVILEGES).
 */
public class RegionPrivileges implements DataSerializable {

	private static final long serialVersionUID = 7940715664446000121L;

	private String gridId;
	private String regionPath;
	private String roleId;
	/**
	 * Permission and operation are typed as the AuthKeyConstants enums, so only their declared
	 * constants, or null, can be stored.
	 */
	private AuthKeyConstants.GridPermission permission;
	private AuthKeyConstants.Operations operation;

	public RegionPrivileges() {
	}

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	public String getRegionPath() {
		return regionPath;
	}

	public void setRegionPath(String regionPath) {
		this.regionPath = regionPath;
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
	 * {"gridId":..,"regionPath":..,"roleId":..,"permission":..,"operation":..}
	 */
	public String genarateKey() {
		JsonObject key = JsonObject.create();
		key.append("gridId", gridId);
		key.append("regionPath", regionPath);
		key.append("roleId", roleId);
		// The two enums are passed as enum values, not strings. How they appear in the key string
		// is up to JsonObject.append.
		key.append("permission", permission);
		key.append("operation", operation);
		return key.toJson();
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializerExt.toData(this.getClass(), this, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		DataSerializerExt.fromData(this.getClass(), this, in);
	}
}
