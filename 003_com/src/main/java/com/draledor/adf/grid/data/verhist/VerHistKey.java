/*
 * Used as a region key with equality on both the path and the version string, a null field
 * matching only null; toData writes the two strings in field order and fromData must read them in
 * that order.
 */
package com.draledor.adf.grid.data.verhist;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Key of the VERHIST meta region: a grid path and one of its schema history numbers.
 */
public class VerHistKey implements DataSerializable {

	private static final long serialVersionUID = -1870390771545208411L;

	private String gridPath;
	private String version;

	/**
	 * Needed by DataSerializable, which fills the fields through fromData.
	 */
	public VerHistKey() {
	}

	public VerHistKey(String gridPath, String version) {
		this.gridPath = gridPath;
		this.version = version;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(gridPath, out);
		DataSerializer.writeString(version, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		gridPath = DataSerializer.readString(in);
		version = DataSerializer.readString(in);
	}

	@Override
	public int hashCode() {
		// Example: with both fields null, result is 31 and the hash is 31*31 = 961.
		int result = 31 + ((gridPath == null) ? 0 : gridPath.hashCode());
		return 31 * result + ((version == null) ? 0 : version.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		VerHistKey other = (VerHistKey) obj;
		if (gridPath == null ? other.gridPath != null : !gridPath.equals(other.gridPath))
			return false;
		// version is compared as text, so keys differing only in leading zeros, say "1" and "01",
		// are different keys.
		return version == null ? other.version == null : version.equals(other.version);
	}

	@Override
	public String toString() {
		return "VerHistKey [gridPath=" + gridPath + ", version=" + version + "]";
	}
}
