package com.draledor.adf.grid.view.domain;

import java.io.Serializable;

/**
 * A deployed rule of a v3 view: its name, the view and the main (raw) path it was built for.
 */
public class ViewRule implements Serializable {

	private static final long serialVersionUID = 5860937310964413721L;

	private String viewPath;

	private String rawPath;

	private String name;

	public String getViewPath() {
		return viewPath;
	}

	public void setViewPath(String viewPath) {
		this.viewPath = viewPath;
	}

	public String getRawPath() {
		return rawPath;
	}

	public void setRawPath(String rawPath) {
		this.rawPath = rawPath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
