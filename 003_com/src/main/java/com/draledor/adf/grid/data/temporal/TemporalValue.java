/*
 * Carries a record's TemporalKey and written value between members through DataSerializer; the
 * three setters change that key object in place, so every holder of the same TemporalKey sees the
 * new times.
 */
package com.draledor.adf.grid.data.temporal;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One temporal record: its times (TemporalKey) and the value written, normally a PdxInstance.
 * A null origin value records a removal for the valid range.
 */
public class TemporalValue implements DataSerializable {

	private static final long serialVersionUID = 2745208741869331260L;

	private TemporalKey key;
	private Object originValue;

	/**
	 * Used by DataSerializable, which creates the object and then calls fromData; until then key
	 * is null.
	 */
	public TemporalValue() {
	}

	public TemporalValue(TemporalKey key, Object originValue) {
		this.key = key;
		this.originValue = originValue;
	}

	public TemporalKey getKey() {
		return key;
	}

	public Object getOriginValue() {
		return originValue;
	}

	/**
	 * Throws NullPointerException while key is still null, as after the no-arg constructor.
	 */
	public void setValidFrom(long validFrom) {
		key.setValidFrom(validFrom);
	}

	public void setValidTo(long validTo) {
		key.setValidTo(validTo);
	}

	public void setWrittenTime(long writtenTime) {
		key.setWrittenTime(writtenTime);
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		// writeObject takes null or any object, such as a PdxInstance; fromData must read the two
		// values back in this same order.
		DataSerializer.writeObject(key, out);
		DataSerializer.writeObject(originValue, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		key = DataSerializer.readObject(in);
		originValue = DataSerializer.readObject(in);
	}

	@Override
	public String toString() {
		return "TemporalValue [key=" + key + ", originValue=" + originValue + "]";
	}
}
