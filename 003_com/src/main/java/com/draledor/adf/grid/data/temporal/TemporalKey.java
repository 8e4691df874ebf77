/*
 * Holds a temporal record's uuid and its three times, serialized field by field through GemFire.
 * Equality and hashing cover all four fields, so two keys with the same uuid but different times
 * are distinct. Changing a time through a setter also changes the hash of a key already placed in
 * a hash-based collection.
 */
package com.draledor.adf.grid.data.temporal;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The times of one temporal record: valid from (inclusive) to (exclusive), and the time it was
 * written; the uuid names the record.
 */
public class TemporalKey implements DataSerializable {

	private static final long serialVersionUID = -3504914727418466471L;

	private String uuid;
	private long validFrom;
	private long validTo;
	private long writtenTime;

	/**
	 * GemFire creates the key with this constructor before fromData fills it.
	 */
	public TemporalKey() {
	}

	public TemporalKey(String uuid, long validFrom, long validTo, long writtenTime) {
		this.uuid = uuid;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.writtenTime = writtenTime;
	}

	public String getUuid() {
		return uuid;
	}

	public long getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(long validFrom) {
		this.validFrom = validFrom;
	}

	public long getValidTo() {
		return validTo;
	}

	public void setValidTo(long validTo) {
		this.validTo = validTo;
	}

	public long getWrittenTime() {
		return writtenTime;
	}

	public void setWrittenTime(long writtenTime) {
		this.writtenTime = writtenTime;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		// fromData reads in the same order; the uuid may be null, and the times are written as raw
		// longs.
		DataSerializer.writeString(uuid, out);
		out.writeLong(validFrom);
		out.writeLong(validTo);
		out.writeLong(writtenTime);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		uuid = DataSerializer.readString(in);
		validFrom = in.readLong();
		validTo = in.readLong();
		writtenTime = in.readLong();
	}

	@Override
	public int hashCode() {
		// Uses the usual multiplier of 31 over the uuid (0 when null) and the three longs.
		// Long.hashCode XORs the high and low halves of each long, so 1L<<32 hashes to 1.
		int result = 31 + ((uuid == null) ? 0 : uuid.hashCode());
		result = 31 * result + Long.hashCode(validFrom);
		result = 31 * result + Long.hashCode(validTo);
		return 31 * result + Long.hashCode(writtenTime);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TemporalKey other = (TemporalKey) obj;
		if (uuid == null ? other.uuid != null : !uuid.equals(other.uuid))
			return false;
		// The times are compared exactly, so keys that differ by 1 in any time are unequal.
		return validFrom == other.validFrom && validTo == other.validTo && writtenTime == other.writtenTime;
	}

	@Override
	public String toString() {
		return "TemporalKey [uuid=" + uuid + ", validFrom=" + validFrom + ", validTo=" + validTo + ", writtenTime="
				+ writtenTime + "]";
	}
}
