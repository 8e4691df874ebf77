package com.draledor.adf.grid.manager.error;

import java.io.Serializable;

/**
 * Key of a failed entry in the error regions: the original key (as JSON) and the path it was
 * written to. Two keys are equal when both parts are.
 */
public class ErrorDataKey<T> implements Serializable {

	private static final long serialVersionUID = 4411530745337453190L;

	private T originKey;

	private String path;

	public void setOriginKey(T originKey) {
		this.originKey = originKey;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public int hashCode() {
		int h = originKey == null ? 0 : originKey.hashCode();
		return 31 * h + (path == null ? 0 : path.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ErrorDataKey)) {
			return false;
		}
		ErrorDataKey<?> o = (ErrorDataKey<?>) obj;
		return (originKey == null ? o.originKey == null : originKey.equals(o.originKey))
				&& (path == null ? o.path == null : path.equals(o.path));
	}

}
