/*
 * Record of a named group with an optional category and a creation time that is stamped when the
 * object is built. Its key falls back from the id to the name. It serializes by passing its
 * runtime class to DataSerializerExt.
 */
package com.draledor.adf.grid.master.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * A resource group of the master grid (_HOST/OBJECTS_GROUP): regions and remote services that
 * roles are granted together.
 */
public class ObjectsGroup implements DataSerializable {

	private static final long serialVersionUID = 8370012838549931249L;

	private String groupId;
	private String groupName;
	private String categoryId;
	/**
	 * This is a boxed Long, so setCreateTime(null) can leave it empty.
	 */
	private Long createTime;

	public ObjectsGroup() {
		// Every new instance starts with the current time in milliseconds, including one built
		// only to be filled by fromData.
		this.createTime = System.currentTimeMillis();
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public Long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}

	/**
	 * The group id, or the group name for a group made from a name alone.
	 */
	public String genarateKey() {
		// isEmpty treats null and "" alike. An id of "g1" gives "g1". A null or "" id with the
		// name "Sales" gives "Sales". When both are empty, the name is returned as it stands,
		// possibly null.
		return StringUtils.isEmpty(groupId) ? groupName : groupId;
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
		// createTime is left out of this text.
		return "ObjectsGroup [groupId=" + groupId + ", groupName=" + groupName + ", categoryId=" + categoryId + "]";
	}
}
