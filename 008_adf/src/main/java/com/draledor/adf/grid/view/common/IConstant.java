/*
 * Gathers string constants as public static finals: node and attribute names, flag values, a path
 * prefix, an empty default and a query template. CurationContext uses BLANK as its initial field
 * value.
 */
package com.draledor.adf.grid.view.common;

public class IConstant {
	public static final String MAINREGION = "mainRegion";

	public static final String FISTCHILDNODE = "curation";
	public static final String BLACK_NODE = "#text";
	public static final String VIEWREGION = "viewRegion";
	public static final String REGION = "region";
	public static final String REGIONS = "regions";
	/**
	 * A String.format template; the %s takes a region name, and the query selects the key of at
	 * most one entry.
	 */
	public static final String GET_KEY_SQL = "select e.key from %s.entrySet e limit 1";
	public static final String MAINCLASS = "executionClassName";
	public static final String PATH = "path";
	public static final String TOPIC = "topic";
	public static final String FILTER = "filter";
	public static final String ALIAS = "alias";
	public static final String VIEW_COLUMNS = "columns";
	/**
	 * The empty-string default that CurationContext gives its region and class fields.
	 */
	public static final String BLANK = "";

	public static final String CONNECTION_JOBID = "connection_jodId";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String QAFRONT = "/qa";
	public static final String QAPATHNAME = "qaPaths";
	public static final String QAREGIONFILE = "qa_region_alias";
	public static final String DEBUG_FLAG = "debug_local";
}
