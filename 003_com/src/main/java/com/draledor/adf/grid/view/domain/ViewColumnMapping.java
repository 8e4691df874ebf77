package com.draledor.adf.grid.view.domain;

import java.io.Serializable;
import java.util.Arrays;

/**
 * How one column of a v3 view is filled for one union group: from a column of the main path,
 * from a column of a joined path (rawPath, rawColumn and joinCondition), as a constant
 * (defaultValue), or by custom rule code (generateRules) run after the preceding columns it
 * names ("view.x" or "main.x", comma separated). Stored in the column mapping region under
 * viewPath, unionCode and viewColumn.
 */
public class ViewColumnMapping implements Serializable {

	private static final long serialVersionUID = -8817946536043580917L;

	private String viewPath;

	private String unionCode;

	private String viewColumn;

	private String rawPath;

	private String rawColumn;

	private String defaultValue;

	private String joinCondition;

	private String precdingColumns;

	private String[] generateRules;

	private String[] updateRules;

	private int generateOrder;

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

	public String getViewColumn() {
		return viewColumn;
	}

	public void setViewColumn(String viewColumn) {
		this.viewColumn = viewColumn;
	}

	public String getRawPath() {
		return rawPath;
	}

	public void setRawPath(String rawPath) {
		this.rawPath = rawPath;
	}

	public String getRawColumn() {
		return rawColumn;
	}

	public void setRawColumn(String rawColumn) {
		this.rawColumn = rawColumn;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getJoinCondition() {
		return joinCondition;
	}

	public void setJoinCondition(String joinCondition) {
		this.joinCondition = joinCondition;
	}

	public String getPrecdingColumns() {
		return precdingColumns;
	}

	public void setPrecdingColumns(String precdingColumns) {
		this.precdingColumns = precdingColumns;
	}

	public String[] getGenerateRules() {
		return generateRules;
	}

	public void setGenerateRules(String[] generateRules) {
		this.generateRules = generateRules;
	}

	public String[] getUpdateRules() {
		return updateRules;
	}

	public void setUpdateRules(String[] updateRules) {
		this.updateRules = updateRules;
	}

	public int getGenerateOrder() {
		return generateOrder;
	}

	public void setGenerateOrder(int generateOrder) {
		this.generateOrder = generateOrder;
	}

	@Override
	public String toString() {
		return "ViewColumnMapping [viewPath=" + viewPath + ", unionCode=" + unionCode + ", viewColumn=" + viewColumn
				+ ", rawPath=" + rawPath + ", rawColumn=" + rawColumn + ", defaultValue=" + defaultValue
				+ ", joinCondition=" + joinCondition + ", precdingColumns=" + precdingColumns + ", generateRules="
				+ Arrays.toString(generateRules) + ", updateRules=" + Arrays.toString(updateRules)
				+ ", generateOrder=" + generateOrder + "]";
	}
}
