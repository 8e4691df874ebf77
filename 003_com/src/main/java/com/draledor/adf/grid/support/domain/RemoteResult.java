package com.draledor.adf.grid.support.domain;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of an operation, returned by remote services between members and to clients, so it is
 * DataSerializable. It is successful until set otherwise, carries a message, optionally an object,
 * and the results of sub-operations. Adding a sub-result does not change this result's success.
 */
public class RemoteResult implements DataSerializable {

	private static final long serialVersionUID = -6870413927355307816L;

	private boolean success = true;

	private String message;

	/** simple name of the class that produced this result, if given */
	private String source;

	private Object serialableObject;

	private ArrayList<RemoteResult> subResults = new ArrayList<RemoteResult>();

	public RemoteResult() {
	}

	public RemoteResult(Class<?> source) {
		this.source = source.getSimpleName();
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSerialableObject(Object serialableObject) {
		this.serialableObject = serialableObject;
	}

	public void addResult(RemoteResult result) {
		subResults.add(result);
	}

	public List<RemoteResult> getSubResults() {
		return subResults;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writePrimitiveBoolean(success, out);
		DataSerializer.writeString(message, out);
		DataSerializer.writeString(source, out);
		DataSerializer.writeObject(serialableObject, out);
		DataSerializer.writeArrayList(subResults, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		this.success = DataSerializer.readPrimitiveBoolean(in);
		this.message = DataSerializer.readString(in);
		this.source = DataSerializer.readString(in);
		this.serialableObject = DataSerializer.readObject(in);
		this.subResults = DataSerializer.readArrayList(in);
	}

	@Override
	public String toString() {
		return "RemoteResult[" + (source == null ? "" : source + " ") + "success=" + success + ", message=" + message
				+ (subResults.isEmpty() ? "" : ", subResults=" + subResults) + "]";
	}
}
