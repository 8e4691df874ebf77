package com.draledor.adf.grid.data;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Key of the meta region: a path and the kind of value stored for it.
 */
public class MetaKey implements DataSerializable {

	private static final long serialVersionUID = 4424338452391263147L;

	private String path;
	private MetaTypes type;

	public MetaKey() {
	}

	public MetaKey(String path, MetaTypes type) {
		this.path = path;
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public MetaTypes getType() {
		return type;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(path, out);
		DataSerializer.writeString(type == null ? null : type.name(), out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		path = DataSerializer.readString(in);
		String t = DataSerializer.readString(in);
		type = t == null ? null : MetaTypes.valueOf(t);
	}

	@Override
	public int hashCode() {
		// Built from the type's name, not the enum's identity hash, so it is the same in every member.
		int result = 31 + ((path == null) ? 0 : path.hashCode());
		return 31 * result + ((type == null) ? 0 : type.name().hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		MetaKey other = (MetaKey) obj;
		if (path == null ? other.path != null : !path.equals(other.path))
			return false;
		return type == other.type;
	}

	@Override
	public String toString() {
		return "MetaKey [path=" + path + ", type=" + type + "]";
	}
}
