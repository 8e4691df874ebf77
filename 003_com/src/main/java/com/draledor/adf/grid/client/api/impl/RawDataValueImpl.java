/*
 * Wraps one PdxInstance as a RawDataValue. Field reads go straight to the PDX, and each toMap call
 * builds a fresh map through PdxUtils.
 */
package com.draledor.adf.grid.client.api.impl;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.remote.RawDataValue;
import com.draledor.adf.grid.common.PdxUtils;

import java.util.Map;

/**
 * An entry value held as PDX.
 */
public class RawDataValueImpl implements RawDataValue {

	private final PdxInstance pdx;

	public RawDataValueImpl(PdxInstance pdx) {
		this.pdx = pdx;
	}

	@Override
	public Object getField(String fieldName) {
		return pdx.getField(fieldName);
	}

	@Override
	public Map<String, Object> toMap() {
		return PdxUtils.pdxToMap(pdx);
	}

	@Override
	public PdxInstance toPdx() {
		// Returns the held instance itself, not a copy.
		return pdx;
	}

	@Override
	public String toString() {
		// String.valueOf prints "null" when no instance was given.
		return String.valueOf(pdx);
	}
}
