package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One hit of a query that returns values: the region key, the value (set once the hits are
 * merged on the member that holds it), the score and the Lucene sort values.
 */
public class SimpleTopEntry implements ComparableEntry, DataSerializable {

	private static final long serialVersionUID = -2183437655093516453L;

	private Object key;
	private Object value;
	private float score;
	private Object[] sortValue;

	public SimpleTopEntry() {
	}

	public SimpleTopEntry(Object key, Object value, float score, Object[] sortValue) {
		this.key = key;
		this.value = value;
		this.score = score;
		this.sortValue = sortValue;
	}

	public Object getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public Object[] getSortValue() {
		return sortValue;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeObject(key, out);
		DataSerializer.writeObject(value, out);
		DataSerializer.writePrimitiveFloat(score, out);
		DataSerializer.writeObjectArray(sortValue, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		key = DataSerializer.readObject(in);
		value = DataSerializer.readObject(in);
		score = DataSerializer.readPrimitiveFloat(in);
		sortValue = DataSerializer.readObjectArray(in);
	}
}
