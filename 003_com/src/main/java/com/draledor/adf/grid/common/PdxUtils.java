package com.draledor.adf.grid.common;

import com.gemstone.gemfire.pdx.JSONFormatter;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.grid.utils.JsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Conversions between GemFire PDX values, JSON and maps. Building a PdxInstance from JSON needs
 * a cache in this JVM.
 */
public class PdxUtils {

	/**
	 * JSON text of a PDX value (the argument must be a PdxInstance).
	 */
	public static String toJson(Object pdx) {
		return JSONFormatter.toJSON((PdxInstance) pdx);
	}

	public static PdxInstance fromJson(String json) {
		return JSONFormatter.fromJSON(json);
	}

	public static PdxInstance fromJson(byte[] json) {
		return JSONFormatter.fromJSON(json);
	}

	/**
	 * The fields of a PDX value, in field order, name to value.
	 */
	public static Map<String, Object> pdxToMap(PdxInstance pdx) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (String fieldName : pdx.getFieldNames()) {
			map.put(fieldName, pdx.getField(fieldName));
		}
		return map;
	}

	/**
	 * A stored value as PDX: a PdxInstance as it is, a String read as JSON, any other object
	 * through its JSON form. Null stays null.
	 */
	public static PdxInstance getPdxValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof PdxInstance) {
			return (PdxInstance) value;
		}
		if (value instanceof String) {
			return fromJson((String) value);
		}
		return fromJson(JsonUtils.objectToBytes(value));
	}
}
