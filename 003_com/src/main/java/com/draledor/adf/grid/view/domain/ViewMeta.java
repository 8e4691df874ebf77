package com.draledor.adf.grid.view.domain;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * The definition of one union group of a v3 view, as the rules are built and run from it: the
 * view path, the main path and union code of the group, its source system, the primary key
 * columns of the view (the key of each view row) and the column mappings of the group.
 */
public class ViewMeta implements Serializable {

	private static final long serialVersionUID = 6127458260390185124L;

	private String viewPath;

	private String mainPath;

	private String unionCode;

	private String sourceSystem;

	private String[] pkcols;

	private List<ViewColumnMapping> columns;

	public ViewMeta() {
	}

	public ViewMeta(String viewPath) {
		this.viewPath = viewPath;
	}

	public String getViewPath() {
		return viewPath;
	}

	public void setViewPath(String viewPath) {
		this.viewPath = viewPath;
	}

	public String getMainPath() {
		return mainPath;
	}

	public void setMainPath(String mainPath) {
		this.mainPath = mainPath;
	}

	public String getUnionCode() {
		return unionCode;
	}

	public void setUnionCode(String unionCode) {
		this.unionCode = unionCode;
	}

	public String getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	public String[] getPkcols() {
		return pkcols;
	}

	public void setPkcols(String[] pkcols) {
		this.pkcols = pkcols;
	}

	public List<ViewColumnMapping> getColumns() {
		return columns;
	}

	public void setColumns(List<ViewColumnMapping> columns) {
		this.columns = columns;
	}

	@Override
	public String toString() {
		return "ViewMeta [viewPath=" + viewPath + ", mainPath=" + mainPath + ", unionCode=" + unionCode
				+ ", sourceSystem=" + sourceSystem + ", pkcols=" + Arrays.toString(pkcols) + ", columns=" + columns
				+ "]";
	}
}
