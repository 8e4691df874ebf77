package com.draledor.adf.grid.manager.logickey;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.draledor.adf.grid.utils.JsonUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Region key of a path with logic keys: the business key (JSON of the key columns) and a uuid, so
 * several entries can share a business key. The hash code is the business key's, so an entry
 * lands in the bucket of its business key. The string form is the key's JSON, which is how the
 * Lucene index holds it and how it is read back.
 */
public class LogicKey implements DataSerializable {

	private static final long serialVersionUID = 8216390424587203516L;

	private String bizKey;
	private String uuid;

	public LogicKey() {
	}

	public LogicKey(String bizKey, String uuid) {
		this.bizKey = bizKey;
		this.uuid = uuid;
	}

	public String getBizKey() {
		return bizKey;
	}

	public void setBizKey(String bizKey) {
		this.bizKey = bizKey;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(bizKey, out);
		DataSerializer.writeString(uuid, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		bizKey = DataSerializer.readString(in);
		uuid = DataSerializer.readString(in);
	}

	@Override
	public int hashCode() {
		return bizKey == null ? 0 : bizKey.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LogicKey other = (LogicKey) obj;
		if (bizKey == null ? other.bizKey != null : !bizKey.equals(other.bizKey))
			return false;
		return uuid == null ? other.uuid == null : uuid.equals(other.uuid);
	}

	@Override
	public String toString() {
		return JsonUtils.objectToJson(this);
	}
}
