/*
 * Holds a record's key, its value and the path of the region it came from. The fields are filled
 * by the full constructor, or by the setters after the no-argument one, and the getters return
 * them as stored.
 */
package com.draledor.adf.grid.client.api.impl;

import com.draledor.adf.client.api.remote.RawData;
import com.draledor.adf.client.api.remote.RawDataValue;

public class RawDataImpl implements RawData {
	private Object key;
	private RawDataValue value;
	private String path;

	public RawDataImpl(Object key, RawDataValue value, String path) {
		this.key = key;
		this.value = value;
		this.path = path;
	}

	/**
	 * Leaves key, value and path null until the setters are called.
	 */
	public RawDataImpl() {
	}

	/**
	 * Accepts only a String, although the constructor and getKey work with any Object key.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(RawDataValue value) {
		this.value = value;
	}

	public void setPath(String path) {
		this.path = path;
	}


	@Override
	public Object getKey() {
		return key;
	}

	@Override
	public RawDataValue getValue() {
		return value;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return "RawDataImpl [key=" + this.key + ", value=" + this.value
				+ ", path=" + this.path + "]";
	}
}
