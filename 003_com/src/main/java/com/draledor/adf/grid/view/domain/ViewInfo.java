package com.draledor.adf.grid.view.domain;

import java.io.Serializable;

/**
 * The base entry of a v3 view: a path is a view when its entry is in the base info region.
 */
public class ViewInfo implements Serializable {

	private static final long serialVersionUID = -4410208339711586342L;

	private String viewPath;

	public String getViewPath() {
		return viewPath;
	}

	public void setViewPath(String viewPath) {
		this.viewPath = viewPath;
	}
}
