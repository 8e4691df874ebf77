package com.draledor.adf.grid.view2.common;

/**
 * Keys of the v2 view definition entries (see ViewRegionConstant): the view path, then the group
 * code and column or raw path, joined with '#'.
 */
public class AdfViewBuildHelper {

	private static final String KEY_SEPARATOR = "#";

	public static String buildBaseInfoKey(String viewPath) {
		return viewPath;
	}

	public static String buildColumnKey(String viewPath, String column) {
		return viewPath + KEY_SEPARATOR + column;
	}

	public static String buildUnionGroupKey(String viewPath, String groupCode) {
		return viewPath + KEY_SEPARATOR + groupCode;
	}

	public static String buildRegionRefKey(String viewPath, String groupCode, String rawPath) {
		return viewPath + KEY_SEPARATOR + groupCode + KEY_SEPARATOR + rawPath;
	}

	public static String buildColumnRefKey(String viewPath, String groupCode, String column) {
		return viewPath + KEY_SEPARATOR + groupCode + KEY_SEPARATOR + column;
	}

	public static String buildDomainDefKey(String id) {
		return id;
	}
}
