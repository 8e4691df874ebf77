package com.draledor.adf.grid.kit;

/**
 * A region path of a grid as sent to the master grid's register.
 */
public class RegionInfo {

	private String gridId;
	private String regionPath;
	private String sources;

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
}
