/*
 * Pairs a GridInfo with its GridStatus for transfer. The info is written as a nested serialized
 * object and the status as its enum name, so both ends need the same enum constants.
 */
package com.draledor.adf.grid.connect.domain;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A registered grid and the status the master grid holds for it.
 */
public class GridInfoAndStatus implements DataSerializable {

	private static final long serialVersionUID = -1838476591622917154L;

	private GridInfo info;
	private GridStatus status;

	public GridInfoAndStatus() {
	}

	public GridInfoAndStatus(GridInfo info, GridStatus status) {
		this.info = info;
		this.status = status;
	}

	public GridInfo getInfo() {
		return info;
	}

	public GridStatus getStatus() {
		return status;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeObject(info, out);
		// A null status is written as a null string and read back as null; a name with no matching
		// constant makes GridStatus.valueOf throw IllegalArgumentException on read.
		DataSerializer.writeString(status == null ? null : status.name(), out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		info = DataSerializer.readObject(in);
		String s = DataSerializer.readString(in);
		status = s == null ? null : GridStatus.valueOf(s);
	}

	@Override
	public String toString() {
		return "GridInfoAndStatus [info=" + info + ", status=" + status + "]";
	}
}
