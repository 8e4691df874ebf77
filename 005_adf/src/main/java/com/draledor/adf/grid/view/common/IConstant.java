/*
 * String constants shared by the grid view code: element and attribute names, configuration keys,
 * the textual "true" and "false", and a query template.
 */
package com.draledor.adf.grid.view.common;

public class IConstant{
	public final static String 		MAINREGION  ="mainRegion";
	public final static String 		FISTCHILDNODE  ="curation";
	public final static String 		BLACK_NODE  ="#text";
	public final static String 		VIEWREGION  ="viewRegion";
	public final static String 		REGION      ="region";
	public final static String 		REGIONS     ="regions";
	/**
	 * A String.format template. The %s receives a region reference, and "limit 1" keeps the result
	 * to at most one key.
	 */
	public final static String 		GET_KEY_SQL = "select e.key from %s.entrySet e limit 1";
	public final static String      MAINCLASS   = "executionClassName";
	public final static String      PATH        = "path";
	public final static String      TOPIC        = "topic";
	public final static String      FILTER        =        "filter";
	public final static String      ALIAS        =          "alias";
	public final static String     VIEW_COLUMNS        =          "columns";
	public final static String 		CONNECTION_JOBID = "connection_jodId";
	public final static String 		TRUE = "true";
	public final static String 		FALSE = "false";
}
