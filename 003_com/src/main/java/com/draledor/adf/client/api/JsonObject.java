package com.draledor.adf.client.api;

import com.draledor.adf.grid.common.ADFException;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object kept as an ordered map, so the same fields appended in the same order always give
 * the same JSON text (such texts serve as region keys).
 */
public class JsonObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

	public static JsonObject create() {
		return new JsonObject();
	}

	/**
	 * Parses a JSON object text; null gives an empty object.
	 */
	public static JsonObject append(String json) {
		JsonObject jo = new JsonObject();
		if (json == null) {
			return jo;
		}
		try {
			Map<String, Object> parsed = MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {
			});
			if (parsed != null) {
				jo.map.putAll(parsed);
			}
		} catch (Exception e) {
			throw new ADFException("Not a json object:" + json, e);
		}
		return jo;
	}

	public JsonObject append(String key, Object value) {
		map.put(key, value);
		return this;
	}

	/**
	 * Adds all fields of the other object.
	 */
	public JsonObject append(JsonObject other) {
		map.putAll(other.map);
		return this;
	}

	/**
	 * The field as text: a string as it is, an object or array as JSON, null when absent.
	 */
	public String getValue(String key) {
		Object value = map.get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		return toJson(value);
	}

	/**
	 * A copy of the fields.
	 */
	@JsonValue
	public Map<String, Object> toMap() {
		return new LinkedHashMap<String, Object>(map);
	}

	public String toJson() {
		return toJson(map);
	}

	private static String toJson(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (Exception e) {
			throw new ADFException("Failed to write json of " + value, e);
		}
	}

	@Override
	public String toString() {
		return toJson();
	}
}
