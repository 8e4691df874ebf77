package com.draledor.adf.grid.view.domain;

import java.io.Serializable;

/**
 * A column of a v3 view; the primary columns, in the order they are listed, make the key of the
 * view rows.
 */
public class ViewColumn implements Serializable {

	private static final long serialVersionUID = -1660412180867316455L;

	private String viewPath;

	private String column;

	private boolean primary;

	public String getViewPath() {
		return viewPath;
	}

	public void setViewPath(String viewPath) {
		this.viewPath = viewPath;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}
}
