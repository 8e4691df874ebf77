package com.draledor.adf.entity;

import java.util.List;

/**
 * 
 * One region block of a scenario sheet: a rawRegion or viewRegion row (path, keys), the field row
 * under it and the data rows that follow.
 *
 */
public class RegionEntity {

	/**
	 * region path, column B of the region row
	 */
	private String path;

	/**
	 * key fields, column C of the region row
	 */
	private String keys;

	private List<String> fields;

	/**
	 * fields joined with pipes, e.g. "|id|name|"
	 */
	private String fieldString;

	private List<List<String>> values;

	/**
	 * each data row joined with pipes, e.g. "|1|Ann|"
	 */
	private List<String> valueStrList;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getKeys() {
		return keys;
	}

	public void setKeys(String keys) {
		this.keys = keys;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public String getFieldString() {
		return fieldString;
	}

	public void setFieldString(String fieldString) {
		this.fieldString = fieldString;
	}

	public List<List<String>> getValues() {
		return values;
	}

	public void setValues(List<List<String>> values) {
		this.values = values;
	}

	public List<String> getValueStrList() {
		return valueStrList;
	}

	public void setValueStrList(List<String> valueStrList) {
		this.valueStrList = valueStrList;
	}
}
