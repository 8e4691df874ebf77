package com.draledor.adf.grid.master.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Data the master grid refuses, with a code and named parameters that tell the caller what was
 * refused (e.g. "INVALID_REGIONPATH_LIST": the paths another grid already holds).
 */
public class InvalidDataException extends RuntimeException {

	private static final long serialVersionUID = 5167355434935380235L;

	private final int code;

	private final HashMap<String, Object> params = new HashMap<String, Object>();

	public InvalidDataException(int code, String message) {
		super(message);
		this.code = code;
	}

	public void putParam(String name, Object value) {
		params.put(name, value);
	}

	public Object getParam(String name) {
		return params.get(name);
	}

	@Override
	public String getMessage() {
		return code + ":" + super.getMessage();
	}
}
