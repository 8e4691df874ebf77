package com.draledor.adf.grid.view.domain;

import java.io.Serializable;

/**
 * A view logic stored in _ADFVIEW/VIEW_LOGIC under its id: its type ("drl" for rule source,
 * "class" for a runner class named by the id), name, content and the time it was last set.
 */
public class ViewLogicValue implements Serializable {

	private static final long serialVersionUID = -3052717453470311290L;

	private String id;

	private String typ;

	private String name;

	private String content;

	private long updtime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTyp() {
		return typ;
	}

	public void setTyp(String typ) {
		this.typ = typ;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getUpdtime() {
		return updtime;
	}

	public void setUpdtime(long updtime) {
		this.updtime = updtime;
	}
}
