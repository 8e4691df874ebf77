/*
 * Serializable record of an error's type, status, grid and path, with created and updated times as
 * longs.
 */
package com.draledor.adf.grid.manager.error;

import java.io.Serializable;

public class ErrorStatKey implements Serializable{

	private static final long serialVersionUID = -6434365767502208308L;

	private String type;
	
	private String status;
	
	private String grid;
	
	private String path;
	
	private long created;
	
	private long updated;
	
	
	
}
