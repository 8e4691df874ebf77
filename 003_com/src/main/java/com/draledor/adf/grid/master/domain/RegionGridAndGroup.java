/*
 * Links one grid to one resource group, and each link is its own record. A grid in three groups
 * therefore has three records, told apart by the key genarateKey builds from the two ids.
 * Serialization hands the runtime class and the instance to DataSerializerExt.
 */
package com.draledor.adf.grid.master.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A grid in a resource group (_HOST/GROUP_WITH_GRID).
 */
public class RegionGridAndGroup implements DataSerializable {

	private static final long serialVersionUID = 6784142563795780741L;

	private String gridId;
	private String groupId;

	public RegionGridAndGroup() {
	}

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * {"gridId":..,"groupId":..}
	 */
	public String genarateKey() {
		// Only the two ids enter the key, so building the key again for the same grid and group
		// gives the same string. The same grid paired with another group gives a different one.
		JsonObject key = JsonObject.create();
		key.append("gridId", gridId);
		key.append("groupId", groupId);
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

	@Override
	public String toString() {
		return "RegionGridAndGroup [gridId=" + gridId + ", groupId=" + groupId + "]";
	}
}
