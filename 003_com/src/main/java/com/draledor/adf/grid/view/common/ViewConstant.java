package com.draledor.adf.grid.view.common;

/**
 * Paths of the regions that hold the v3 view definitions (under the view meta root /_ADFVIEW):
 * base info, columns, union groups, column mappings and the deployed rules.
 */
public class ViewConstant {

	private static final String VIEW_ROOT = "/_ADFVIEW";

	public static final String VIEW_BASEINFO = VIEW_ROOT + "/VIEW_BASEINFO";

	public static final String VIEW_COLUMN = VIEW_ROOT + "/VIEW_COLUMN";

	public static final String VIEW_UNIONGROUP = VIEW_ROOT + "/VIEW_UNIONGROUP";

	public static final String VIEW_COLUMNREF = VIEW_ROOT + "/VIEW_COLUMNREF";

	public static final String VIEW_RULES = VIEW_ROOT + "/VIEW_RULES";
}
