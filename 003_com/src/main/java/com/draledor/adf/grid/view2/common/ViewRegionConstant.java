package com.draledor.adf.grid.view2.common;

/**
 * Paths of the v2 view regions: the root of the view-to-region mapping regions, and the regions
 * of the master grid that hold the v2 view definitions (base info, columns, union groups,
 * referenced regions, referenced columns, domain definitions).
 */
public class ViewRegionConstant {

	public static final String VIEW_PREFIX = "/V2RMAPPING_REGION";

	private static final String DEFINE_ROOT = "/_ADFVIEW2";

	public static final String VIEW_BASEINFO = DEFINE_ROOT + "/VIEW_BASEINFO";

	public static final String VIEW_COLUMN = DEFINE_ROOT + "/VIEW_COLUMN";

	public static final String VIEW_UNIONGROUP = DEFINE_ROOT + "/VIEW_UNIONGROUP";

	public static final String VIEW_REGIONREF = DEFINE_ROOT + "/VIEW_REGIONREF";

	public static final String VIEW_COLUMNREF = DEFINE_ROOT + "/VIEW_COLUMNREF";

	public static final String DOMAIN_DEF = DEFINE_ROOT + "/DOMAIN_DEF";
}
