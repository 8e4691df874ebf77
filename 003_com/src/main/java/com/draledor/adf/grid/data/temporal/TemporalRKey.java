package com.draledor.adf.grid.data.temporal;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.draledor.adf.grid.data.temporal.utils.TemporalKeyUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Region key of a temporal path: the record's uuid and the identity key of the entity it belongs
 * to. The hash code is the identity key's, so every record of an entity lands in the bucket of
 * its identity key (the filter of the temporal remote service). The string form is the record's
 * Lucene key, a JSON object of the identity key and the uuid.
 */
public class TemporalRKey implements DataSerializable {

	private static final long serialVersionUID = 6911539120361587826L;

	private String uuid;
	private String identityKey;

	public TemporalRKey() {
	}

	public TemporalRKey(String uuid, String identityKey) {
		this.uuid = uuid;
		this.identityKey = identityKey;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getIdentityKey() {
		return identityKey;
	}

	public void setIdentityKey(String identityKey) {
		this.identityKey = identityKey;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(uuid, out);
		DataSerializer.writeString(identityKey, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		uuid = DataSerializer.readString(in);
		identityKey = DataSerializer.readString(in);
	}

	@Override
	public int hashCode() {
		return identityKey == null ? 0 : identityKey.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TemporalRKey other = (TemporalRKey) obj;
		if (uuid == null ? other.uuid != null : !uuid.equals(other.uuid))
			return false;
		return identityKey == null ? other.identityKey == null : identityKey.equals(other.identityKey);
	}

	@Override
	public String toString() {
		return TemporalKeyUtils.toLuceneKey(this);
	}
}
