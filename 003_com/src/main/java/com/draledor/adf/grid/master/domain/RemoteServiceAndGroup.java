/*
 * Links one remote service of one grid to a resource group whose id is held by AbstractAndGroup.
 * genarateKey joins the grid id, the inherited group id and the service id.
 */
package com.draledor.adf.grid.master.domain;

import com.draledor.adf.client.api.JsonObject;

/**
 * A remote service of a grid in a resource group (_HOST/GROUP_WITH_RS).
 */
public class RemoteServiceAndGroup extends AbstractAndGroup {

	private static final long serialVersionUID = 1891525778307289680L;

	private String gridId;
	private String remoteServiceId;

	public RemoteServiceAndGroup() {
	}

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	public String getRemoteServiceId() {
		return remoteServiceId;
	}

	public void setRemoteServiceId(String remoteServiceId) {
		this.remoteServiceId = remoteServiceId;
	}

	/**
	 * {"gridId":..,"groupId":..,"remoteServiceId":..}
	 */
	public String genarateKey() {
		JsonObject key = JsonObject.create();
		key.append("gridId", gridId);
		// The group id is read through the inherited getter, so it must be set on this object
		// before the key is built.
		key.append("groupId", getGroupId());
		key.append("remoteServiceId", remoteServiceId);
		return key.toJson();
	}
}
