package com.draledor.adf.grid.plugin.core.rule.domain;

import java.util.Map;

/**
 * One region entry given to the line-based rules as a fact: the entry key and its columns as
 * text (column name to value, null where the column is null).
 */
public class RuleCheckLine {

	private Object key;
	private Map<String, String> cells;

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}

	public Map<String, String> getCells() {
		return cells;
	}

	public void setCells(Map<String, String> cells) {
		this.cells = cells;
	}
}
