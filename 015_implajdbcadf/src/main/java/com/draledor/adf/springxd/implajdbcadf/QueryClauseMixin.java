/*
 * Spring XD module options for the query side: the SQL text, the load type, and for delta loads
 * the date column and the range bounds, plus a comma-separated sort key. The properties mirror
 * those of ImpalaJdbcReader, where a load type of delta in any letter case appends the range
 * conditions to the SQL.
 */
package com.draledor.adf.springxd.implajdbcadf;

import org.springframework.xd.module.options.spi.ModuleOption;

public class QueryClauseMixin {
	
	private String sql = "select * from table";
	private String fromDate;
	private String toDate;
	private String sortKey;
	/**
	 * Any value other than delta, ignoring case, runs the SQL as given, so the default full needs
	 * no delta key or dates.
	 */
	private String loadType = "full";
	private String deltaKey;
	
	public String getSql() {
		return sql;
	}

	@ModuleOption("set SQL - should be complete SQL")
	public void setSql(String sql) {
		this.sql = sql;
	}

	
	public String getLoadType() {
		return loadType;
	}
	@ModuleOption("set the Load Type full load or delta - if delta please set delta key file ")
	public void setLoadType(String loadType) {
		this.loadType = loadType;
	}

	public String getDeltaKey() {
		return deltaKey;
	}
	@ModuleOption("set Deltakey sould be a date field - this need to be set if load type  ")
	public void setDeltaKey(String deltaKey) {
		this.deltaKey = deltaKey;
	}
	public String getFromDate() {
		return fromDate;
	}
	@ModuleOption("set FormDate as timestamp format ex: 2016-07-12 23:59:00   ")
	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}


	public String getToDate() {
		return toDate;
	}
	@ModuleOption("set ToDate and time  ex: 2016-07-12 23:59:00  ")
	public void setToDate(String toDate) {
		this.toDate = toDate;
	}	

	public String getSortKey() {
		return sortKey;
	}

	@ModuleOption("Set sort key, like 'column1,column2,column3', split by comma")
    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }
}
