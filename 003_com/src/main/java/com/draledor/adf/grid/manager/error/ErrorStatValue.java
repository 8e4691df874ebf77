package com.draledor.adf.grid.manager.error;

import java.io.Serializable;

/**
 * One entry of the error history region (/_ADF/ERRORSTAT): where and when an error was logged,
 * by which source, its status (ErrorStatus name) and the exception text. It is stored as PDX made
 * from its JSON, which its getters give.
 */
public class ErrorStatValue implements Serializable {

	private static final long serialVersionUID = -3263183985403470566L;

	private String errorKey;

	private String path;

	private String source;

	private String status;

	private String exception;

	private long created;

	private long updated;

	public void setErrorKey(String errorKey) {
		this.errorKey = errorKey;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public String getErrorKey() {
		return errorKey;
	}

	public String getPath() {
		return path;
	}

	public String getSource() {
		return source;
	}

	public String getStatus() {
		return status;
	}

	public String getException() {
		return exception;
	}

	public long getCreated() {
		return created;
	}

	public long getUpdated() {
		return updated;
	}
}
