/*
 * Unchecked ADFException thrown by getHostRegion when a _HOST region is missing; the message
 * constructor tags it HostRegionNotExist.
 */
package com.draledor.adf.grid.master.service;

import com.draledor.adf.grid.common.ADFException;

public class HostRegionNotExist extends ADFException {

	private static final long serialVersionUID = 511426757374901532L;

	public HostRegionNotExist() {
	}

	public HostRegionNotExist(String message) {
		super("HostRegionNotExist", message);
	}
}
