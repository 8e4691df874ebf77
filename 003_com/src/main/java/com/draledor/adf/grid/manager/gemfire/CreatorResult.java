package com.draledor.adf.grid.manager.gemfire;

/**
 * Outcome of creating a grid object (a region or a disk store): the object, whether it succeeded
 * and a description.
 */
public class CreatorResult<T> {

	private T object;

	private boolean success;

	private String desc;

	public void setObject(T object) {
		this.object = object;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
