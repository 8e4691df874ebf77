/*
 * Grants a permission and an operation to a role on one column of a region path in a grid, and can
 * name a mask id for that column. It serializes by passing its runtime class to DataSerializerExt.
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
 * What a role is granted on a column of a region path (_HOST/COLUMN_PRIVILEGES), with the
 * mask id of a masked column.
 */
public class RegionColumnPrivileges implements DataSerializable {

	private static final long serialVersionUID = 597380263504582247L;

	private String regionPath;
	private String gridId;
	private String roleId;
	private String columnName;
	private String columnMaskId;
	private AuthKeyConstants.GridPermission permission;
	private AuthKeyConstants.Operations operation;

	/**
	 * GemFire needs a public no-argument constructor to create the object before fromData fills
	 * it.
	 */
	public RegionColumnPrivileges() {
	}

	public String getRegionPath() {
		return regionPath;
	}

	public void setRegionPath(String regionPath) {
		this.regionPath = regionPath;
	}

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnMaskId() {
		return columnMaskId;
	}

	public void setColumnMaskId(String columnMaskId) {
		this.columnMaskId = columnMaskId;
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
	 * {"gridId":..,"regionPath":..,"roleId":..,"columnName":..}; paths and roles are read back
	 * from the keys alone.
	 */
	public String genarateKey() {
		// The key holds the grid, path, role and column, but not the permission, the operation or
		// the mask id. For grid g1, path /a, role r1 and column c, two grants that differ only in
		// operation build the same key. GridPrivileges differs here: its key does include the
		// permission and the operation.
		JsonObject key = JsonObject.create();
		key.append("gridId", gridId);
		key.append("regionPath", regionPath);
		key.append("roleId", roleId);
		key.append("columnName", columnName);
		return key.toJson();
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		// The runtime class is passed both here and in fromData, so writing and reading take the
		// same path.
		DataSerializerExt.toData(this.getClass(), this, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		DataSerializerExt.fromData(this.getClass(), this, in);
	}
}
