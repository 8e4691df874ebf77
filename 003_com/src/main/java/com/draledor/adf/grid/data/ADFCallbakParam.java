package com.draledor.adf.grid.data;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.cache.EntryEvent;
import com.gemstone.gemfire.internal.cache.EntryEventImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The callback argument of a write on a user region: the arguments the client passed (a map) and,
 * set by the cache writer, the serialized old value, so async-queue listeners get the old value.
 */
public class ADFCallbakParam implements DataSerializable {

	private static final long serialVersionUID = -3525264637932811064L;

	/** key of the writing user's id in the callback arguments, set by ADFGridAccessControl */
	private static final String USER_ID = "adf.import.userid";

	private HashMap<String, Object> callbackArgs = new HashMap<String, Object>();
	private byte[] serializedOldValue;

	public ADFCallbakParam() {
	}

	public static ADFCallbakParam create() {
		return new ADFCallbakParam();
	}

	/**
	 * The parameter carried by a callback argument; a map argument (or none) gives a new parameter
	 * holding a copy of the map.
	 */
	@SuppressWarnings("unchecked")
	public static ADFCallbakParam getADFCallbakParam(Object callbackArgument) {
		if (callbackArgument instanceof ADFCallbakParam) {
			return (ADFCallbakParam) callbackArgument;
		}
		ADFCallbakParam param = new ADFCallbakParam();
		if (callbackArgument instanceof Map) {
			param.callbackArgs.putAll((Map<String, Object>) callbackArgument);
		}
		return param;
	}

	/**
	 * The event's parameter; when the event does not carry one yet, a new one becomes its callback
	 * argument, so what is set on it travels with the event.
	 */
	public static ADFCallbakParam getADFCallbakParam(EntryEvent event) {
		Object arg = event.getCallbackArgument();
		ADFCallbakParam param = getADFCallbakParam(arg);
		if (param != arg) {
			((EntryEventImpl) event).setCallbackArgument(param);
		}
		return param;
	}

	public Map<String, Object> getCallbackArgs() {
		return callbackArgs;
	}

	public String getUserId() {
		Object userId = callbackArgs.get(USER_ID);
		return userId == null ? null : userId.toString();
	}

	public void setSerializedOldValue(byte[] serializedOldValue) {
		this.serializedOldValue = serializedOldValue;
	}

	/**
	 * Null when no old value was set.
	 */
	public Object getOldValue() {
		return serializedOldValue == null ? null : EntryEventImpl.deserialize(serializedOldValue);
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeHashMap(callbackArgs, out);
		DataSerializer.writeByteArray(serializedOldValue, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		HashMap<String, Object> args = DataSerializer.readHashMap(in);
		callbackArgs = args == null ? new HashMap<String, Object>() : args;
		serializedOldValue = DataSerializer.readByteArray(in);
	}

	@Override
	public String toString() {
		return "ADFCallbakParam [callbackArgs=" + callbackArgs + ", oldValue=" + (serializedOldValue == null ? 0 : serializedOldValue.length)
				+ " bytes]";
	}
}
