package com.draledor.adf.grid.support.domain;

import java.io.Serializable;

/**
 * A logger's name and level, as listed by ADFMetaService.getAllLevel for clients.
 */
public class Log implements Serializable {

	private static final long serialVersionUID = -3907455417618442086L;

	private String name;

	private String level;

	public void setName(String name) {
		this.name = name;
	}

	public void setLevel(String level) {
		this.level = level;
	}
}
