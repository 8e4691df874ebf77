package com.draledor.adf.grid.data.verhist;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Value of the REGION_PDXTYPE meta region: a PDX type id seen in a grid path. OQL selects the
 * values of a path by gridPath.
 */
public class RegionPdxTypeValue implements DataSerializable {

	private static final long serialVersionUID = -2317040372795806186L;

	private String gridPath;
	private Integer pdxTypeId;

	public RegionPdxTypeValue() {
	}

	public RegionPdxTypeValue(String gridPath, Integer pdxTypeId) {
		this.gridPath = gridPath;
		this.pdxTypeId = pdxTypeId;
	}

	public String getGridPath() {
		return gridPath;
	}

	public Integer getPdxTypeId() {
		return pdxTypeId;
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
	public String toString() {
		return "RegionPdxTypeValue [gridPath=" + gridPath + ", pdxTypeId=" + pdxTypeId + "]";
	}
}
