/*
 * Records one grant of a permission to a role on one remote service of one grid. Unlike
 * RegionPrivileges it carries no operation, so for a given role and service only the permission
 * varies the key. Serialization hands the runtime class to DataSerializerExt.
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
 * What a role is granted on a remote service of a grid (_HOST/REMOTE_SERVICE_PRIVILEGES).
 */
public class RemoteServicePrivileges implements DataSerializable {

	private static final long serialVersionUID = 5384825625012417211L;

	private String gridId;
	private String serviceName;
	private String roleId;
	private AuthKeyConstants.GridPermission permission;

	public RemoteServicePrivileges() {
	}

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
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

	/**
	 * {"gridId":..,"serviceName":..,"roleId":..,"permission":..}
	 */
	public String genarateKey() {
		// Grid id, service name, role id and permission all enter the key, in that order. A role
		// given two different permissions on one service yields two keys and so two records, while
		// repeating the same grant yields the same key again.
		JsonObject key = JsonObject.create();
		key.append("gridId", gridId);
		key.append("serviceName", serviceName);
		key.append("roleId", roleId);
		key.append("permission", permission);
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
