package com.draledor.adf.grid.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Objects to JSON and back with Jackson. A value that cannot be converted is logged and gives
 * null.
 */
public class JsonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static <T> T jsonToObject(String json, Class<T> cls) {
		try {
			return MAPPER.readValue(json, cls);
		} catch (Exception e) {
			LogUtil.getCoreLog().error("Failed to read {} from json:{}", cls, json, e);
			return null;
		}
	}

	public static String objectToJson(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (Exception e) {
			LogUtil.getCoreLog().error("Failed to write json of {}", value, e);
			return null;
		}
	}

	/**
	 * The JSON of the value as UTF-8 bytes.
	 */
	public static byte[] objectToBytes(Object value) {
		try {
			return MAPPER.writeValueAsBytes(value);
		} catch (Exception e) {
			LogUtil.getCoreLog().error("Failed to write json of {}", value, e);
			return null;
		}
	}
}
