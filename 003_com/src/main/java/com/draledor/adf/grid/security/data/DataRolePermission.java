/*
 * Adds a region path to the role permission that carries operations. fromData and toData each
 * handle the parent first and the path last, so the path is the last value in the stream.
 */
package com.draledor.adf.grid.security.data;

import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A role's permission on one region path: the parent's fields followed by the path.
 */
public class DataRolePermission extends AbstractDataPermissionWithOperation {

	private String regionPath;

	public String getRegionPath() {
		return regionPath;
	}

	public void setRegionPath(String regionPath) {
		this.regionPath = regionPath;
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		// The parent's fields come first in the stream, so reading the path before them would take
		// its value from the parent's bytes.
		super.fromData(in);
		this.regionPath = DataSerializer.readString(in);
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		super.toData(out);
		DataSerializer.writeString(regionPath, out);
	}
}
