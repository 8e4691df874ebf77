/*
 * Links a group id to a parent group id. Both ids make up its JSON key, so one group can have
 * entries for several parents. It serializes by passing its runtime class to DataSerializerExt.
 */
package com.draledor.adf.grid.master.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A resource group under a parent group (_HOST/GROUP_MAPPING).
 */
public class GroupMapping implements DataSerializable {

	private static final long serialVersionUID = 1801714412788171630L;

	private String groupId;
	private String parentGroupId;

	/**
	 * GemFire needs a public no-argument constructor to create the object before fromData fills
	 * it.
	 */
	public GroupMapping() {
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getParentGroupId() {
		return parentGroupId;
	}

	public void setParentGroupId(String parentGroupId) {
		this.parentGroupId = parentGroupId;
	}

	/**
	 * {"groupId":..,"parentGroupId":..}; the mapping is read back from its key alone
	 * (SecUtils.GROUP_ID, SecUtils.PARENT_GROUP_ID).
	 */
	public String genarateKey() {
		// Since the parent id is part of the key, changing a group's parent gives a new key rather
		// than the key of the old mapping.
		JsonObject key = JsonObject.create();
		key.append("groupId", groupId);
		key.append("parentGroupId", parentGroupId);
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
