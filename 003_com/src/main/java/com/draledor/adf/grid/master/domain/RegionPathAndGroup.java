/*
 * Links one region path of one grid to a resource group, and also carries the path's sources and a
 * rel id. The group id itself lives in AbstractAndGroup and is read through the inherited
 * getGroupId.
 */
package com.draledor.adf.grid.master.domain;

import com.draledor.adf.client.api.JsonObject;

/**
 * A region path of a grid in a resource group (_HOST/GROUP_WITH_REGION).
 */
public class RegionPathAndGroup extends AbstractAndGroup {

	private static final long serialVersionUID = 7607739819491259631L;

	private String gridId;
	private String regionPath;
	private String sources;
	private String relId;

	public RegionPathAndGroup() {
	}

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	public String getRegionPath() {
		return regionPath;
	}

	public void setRegionPath(String regionPath) {
		this.regionPath = regionPath;
	}

	public String getSources() {
		return sources;
	}

	public void setSources(String sources) {
		this.sources = sources;
	}

	public String getRelId() {
		return relId;
	}

	public void setRelId(String relId) {
		this.relId = relId;
	}

	/**
	 * {"gridId":..,"groupId":..,"regionPath":..}
	 */
	public String genarateKey() {
		// Sources and relId stay out of the key, so two records that differ only in those fields
		// share a key. The group id must be set on this object before the key is built.
		JsonObject key = JsonObject.create();
		key.append("gridId", gridId);
		key.append("groupId", getGroupId());
		key.append("regionPath", regionPath);
		return key.toJson();
	}
}
