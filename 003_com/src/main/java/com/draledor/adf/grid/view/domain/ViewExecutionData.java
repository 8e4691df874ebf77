package com.draledor.adf.grid.view.domain;

import java.io.Serializable;

/**
 * One changed entry handed to the view rules: its key, new value and old value (null for a
 * create, or a delete's new value), and the mode (C, U or D) it was sorted into.
 */
public class ViewExecutionData implements Serializable {

	private static final long serialVersionUID = 2380413925136046728L;

	private Object key;

	private Object value;

	private Object oldValue;

	private String mode;

	public ViewExecutionData(Object key, Object value) {
		this(key, value, null);
	}

	public ViewExecutionData(Object key, Object value, Object oldValue) {
		this.key = key;
		this.value = value;
		this.oldValue = oldValue;
	}

	public Object getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	@Override
	public String toString() {
		return "ViewExecutionData [key=" + key + ", value=" + value + ", oldValue=" + oldValue + ", mode=" + mode
				+ "]";
	}
}
