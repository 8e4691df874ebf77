/*
 * Used as a region key, so equals and hashCode both compare the path and the type id, a null field
 * matching only null; the serialized form is the path string then the Integer, read back by
 * fromData in the same order.
 */
package com.draledor.adf.grid.data.verhist;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Key of the REGION_PDXTYPE meta region: a grid path and a PDX type id seen in it.
 */
public class RegionPdxTypeKey implements DataSerializable {

	private static final long serialVersionUID = 5377006476466466021L;

	private String gridPath;
	private Integer pdxTypeId;

	/**
	 * Needed by DataSerializable, which fills the fields through fromData.
	 */
	public RegionPdxTypeKey() {
	}

	public RegionPdxTypeKey(String gridPath, Integer pdxTypeId) {
		this.gridPath = gridPath;
		this.pdxTypeId = pdxTypeId;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(gridPath, out);
		DataSerializer.writeInteger(pdxTypeId, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		gridPath = DataSerializer.readString(in);
		pdxTypeId = DataSerializer.readInteger(in);
	}

	@Override
	public int hashCode() {
		// Example: path null and id 5 give result 31, then 31*31 + 5 = 966.
		int result = 31 + ((gridPath == null) ? 0 : gridPath.hashCode());
		return 31 * result + ((pdxTypeId == null) ? 0 : pdxTypeId.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RegionPdxTypeKey other = (RegionPdxTypeKey) obj;
		// A difference in path ends the check before the type id is compared.
		if (gridPath == null ? other.gridPath != null : !gridPath.equals(other.gridPath))
			return false;
		return pdxTypeId == null ? other.pdxTypeId == null : pdxTypeId.equals(other.pdxTypeId);
	}

	@Override
	public String toString() {
		return "RegionPdxTypeKey [gridPath=" + gridPath + ", pdxTypeId=" + pdxTypeId + "]";
	}
}
