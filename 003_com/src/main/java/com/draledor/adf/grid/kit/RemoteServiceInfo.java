package com.draledor.adf.grid.kit;

/**
 * A remote service of a grid as sent to the master grid's register.
 */
public class RemoteServiceInfo {

	private String gridId;
	private String serviceName;

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
