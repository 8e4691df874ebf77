package com.draledor.adf.curation.logic;

import com.gemstone.gemfire.cache.Operation;
import com.draledor.adf.client.api.remote.RawDataValue;

/**
 * Plain holder of a row's key, value and the operation that produced it (CREATE for a curation
 * run; may be null).
 */
public class RawDataEventImpl implements RawDataEvent {
	private final String key;
	private final RawDataValue value;
	private final Operation operation;

	public RawDataEventImpl(String key, RawDataValue value, Operation operation) {
		this.key = key;
		this.value = value;
		this.operation = operation;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public RawDataValue getValue() {
		return value;
	}
}
