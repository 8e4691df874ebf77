package com.draledor.adf.entity;

import java.util.List;

/**
 * 
 * What template/feature.vm writes into one .feature file: the scenarios of a workbook and the
 * settings of the run.
 *
 */
public class FeatureEntity {

	private List<ScenarioEntity> scenList;

	/**
	 * feature.project
	 */
	private String project;

	/**
	 * curation xml, by default the workbook name with ".xml"
	 */
	private String xml;

	/**
	 * jar, by default feature.jar
	 */
	private String file;

	private String ticket;

	/**
	 * workbook name without ".xlsx"
	 */
	private String description;

	private boolean compareCountFlg;

	private boolean countFlg;

	public List<ScenarioEntity> getScenList() {
		return scenList;
	}

	public void setScenList(List<ScenarioEntity> scenList) {
		this.scenList = scenList;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isCompareCountFlg() {
		return compareCountFlg;
	}

	public void setCompareCountFlg(boolean compareCountFlg) {
		this.compareCountFlg = compareCountFlg;
	}

	public boolean isCountFlg() {
		return countFlg;
	}

	public void setCountFlg(boolean countFlg) {
		this.countFlg = countFlg;
	}
}
