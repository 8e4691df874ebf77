package com.draledor.adf.grid.view.domain;

import java.io.Serializable;

/**
 * One join of a v1 view: the field of the region at path whose value is looked up in joinField of
 * the region at joinPath. The joins of a view are stored as a list under the view path
 * (ViewMetaHelper.addJoins).
 */
public class ViewJoin implements Serializable {

	private static final long serialVersionUID = 4527016397241867052L;

	private String path;

	private String field;

	private String joinPath;

	private String joinField;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getJoinPath() {
		return joinPath;
	}

	public void setJoinPath(String joinPath) {
		this.joinPath = joinPath;
	}

	public String getJoinField() {
		return joinField;
	}

	public void setJoinField(String joinField) {
		this.joinField = joinField;
	}
}
