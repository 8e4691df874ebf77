package com.draledor.adf.grid.view.domain;

import java.io.Serializable;

/**
 * A union group of a v3 view: the rows that one main path (of one source system) brings into the
 * view, told apart by the union code.
 */
public class ViewGroup implements Serializable {

	private static final long serialVersionUID = 3791540862094618871L;

	private String viewPath;

	private String unionCode;

	private String mainPath;

	private String sourceSystem;

	public String getViewPath() {
		return viewPath;
	}

	public void setViewPath(String viewPath) {
		this.viewPath = viewPath;
	}

	public String getUnionCode() {
		return unionCode;
	}

	public void setUnionCode(String unionCode) {
		this.unionCode = unionCode;
	}

	public String getMainPath() {
		return mainPath;
	}

	public void setMainPath(String mainPath) {
		this.mainPath = mainPath;
	}

	public String getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}
}
