package com.draledor.adf.client.api.remote;

import com.gemstone.gemfire.pdx.PdxInstance;

import java.util.Map;

/**
 * The value of an entry, read by field.
 */
public interface RawDataValue {

	Object getField(String fieldName);

	Map<String, Object> toMap();

	PdxInstance toPdx();
}
