/*
 * Base class for records that carry a groupId. Every subclass is serialized by passing its runtime
 * class to DataSerializerExt, both when writing and when reading.
 */
package com.draledor.adf.grid.master.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A record that belongs to a resource group, found by group id.
 */
public abstract class AbstractAndGroup implements DataSerializable {

	private static final long serialVersionUID = 8537364160306842852L;

	private String groupId;

	/**
	 * GemFire needs a public no-argument constructor to create the object before fromData fills
	 * it.
	 */
	public AbstractAndGroup() {
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		// getClass() gives the concrete subclass, such as GroupPrivileges, rather than this base
		// class.
		DataSerializerExt.toData(this.getClass(), this, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		DataSerializerExt.fromData(this.getClass(), this, in);
	}
}
