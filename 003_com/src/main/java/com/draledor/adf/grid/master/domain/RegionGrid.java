/*
 * Holds one grid's registration record: its id, WAN area, locator string, status and creation
 * time, read and written through plain getters and setters. Serialization hands the runtime class
 * and the instance to DataSerializerExt in both directions. There is no genarateKey method here;
 * the class comment names the grid id as the key.
 */
package com.draledor.adf.grid.master.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.connect.domain.GridStatus;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A grid registered with the master grid (_HOST/GRIDS), keyed by grid id.
 */
public class RegionGrid implements DataSerializable {

	private static final long serialVersionUID = 8686151212252443460L;

	private String gridId;
	private String wanArea;
	private String locators;
	private GridStatus status;
	private Long createTime;

	/**
	 * Stamps the creation time at construction from the wall clock in milliseconds. setCreateTime
	 * can replace it later, and because the field is a boxed Long it can even be set to null.
	 */
	public RegionGrid() {
		this.createTime = System.currentTimeMillis();
	}

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	public String getWanArea() {
		return wanArea;
	}

	public void setWanArea(String wanArea) {
		this.wanArea = wanArea;
	}

	public String getLocators() {
		return locators;
	}

	public void setLocators(String locators) {
		this.locators = locators;
	}

	public GridStatus getStatus() {
		return status;
	}

	public void setStatus(GridStatus status) {
		this.status = status;
	}

	public Long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializerExt.toData(this.getClass(), this, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		DataSerializerExt.fromData(this.getClass(), this, in);
	}

	@Override
	public String toString() {
		return "RegionGrid [gridId=" + gridId + ", wanArea=" + wanArea + ", locators=" + locators + ", status=" + status
				+ ", createTime=" + createTime + "]";
	}
}
