/*
 * Record with no fields of its own. It serializes by passing its runtime class to
 * DataSerializerExt, so a subclass would follow the same path.
 */
package com.draledor.adf.grid.master.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A row of _HOST/OBJECTS_SOURCES.
 */
public class ObjectsSources implements DataSerializable {

	private static final long serialVersionUID = 6369119768646168200L;

	/**
	 * GemFire needs a public no-argument constructor to create the object before fromData fills
	 * it.
	 */
	public ObjectsSources() {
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
