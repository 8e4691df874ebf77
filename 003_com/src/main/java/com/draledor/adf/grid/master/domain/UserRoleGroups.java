/*
 * Pairs a directory group name with a role id, one pair per record, so a group given two roles has
 * two records. Serialization hands the runtime class and the instance to DataSerializerExt.
 */
package com.draledor.adf.grid.master.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An AD group given a role (_HOST/USER_ROLE_GROUPS).
 */
public class UserRoleGroups implements DataSerializable {

	private static final long serialVersionUID = 7671660268457900779L;

	private String groupName;
	private String roleId;

	public UserRoleGroups() {
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	/**
	 * {"groupName":..,"roleId":..}
	 */
	public String genarateKey() {
		// Both fields form the key, so the same pair always builds the same key. One group paired
		// with different roles builds different keys.
		JsonObject key = JsonObject.create();
		key.append("groupName", groupName);
		key.append("roleId", roleId);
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
