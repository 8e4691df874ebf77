package com.draledor.adf.entity;

import java.util.List;

/**
 * 
 * One scenario: a sheet of the workbook, its regions split into raw and view regions.
 *
 */
public class ScenarioEntity {

	/**
	 * sheet name
	 */
	private String name;

	/**
	 * description lines, each commented with "#"
	 */
	private String description;

	/**
	 * 1-based sheet number
	 */
	private int num;

	private List<RegionEntity> regions;

	/**
	 * paths of the viewRegion rows
	 */
	private List<String> viewList;

	private List<RegionEntity> rawRegions;

	private List<RegionEntity> viewRegions;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public List<RegionEntity> getRegions() {
		return regions;
	}

	public void setRegions(List<RegionEntity> regions) {
		this.regions = regions;
	}

	public List<String> getViewList() {
		return viewList;
	}

	public void setViewList(List<String> viewList) {
		this.viewList = viewList;
	}

	public List<RegionEntity> getRawRegions() {
		return rawRegions;
	}

	public void setRawRegions(List<RegionEntity> rawRegions) {
		this.rawRegions = rawRegions;
	}

	public List<RegionEntity> getViewRegions() {
		return viewRegions;
	}

	public void setViewRegions(List<RegionEntity> viewRegions) {
		this.viewRegions = viewRegions;
	}
}
