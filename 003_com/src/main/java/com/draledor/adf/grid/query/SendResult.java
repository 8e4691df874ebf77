package com.draledor.adf.grid.query;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One part of a streamed query result (data: a map of keys to values), or the mark that the
 * stream has ended.
 */
public class SendResult implements DataSerializable {

	private static final long serialVersionUID = 6393335624911651370L;

	private boolean end;
	private Object data;

	public boolean isEnd() {
		return end;
	}

	public void setEnd(boolean end) {
		this.end = end;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writePrimitiveBoolean(end, out);
		DataSerializer.writeObject(data, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		end = DataSerializer.readPrimitiveBoolean(in);
		data = DataSerializer.readObject(in);
	}
}
