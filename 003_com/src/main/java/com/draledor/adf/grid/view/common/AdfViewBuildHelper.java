package com.draledor.adf.grid.view.common;

/**
 * Keys of the v3 view definition entries (see ViewConstant): the view path, then the union code
 * and column or raw path, joined with '#'.
 */
public class AdfViewBuildHelper {

	private static final String KEY_SEPARATOR = "#";

	public static String buildBaseInfoKey(String viewPath) {
		return viewPath;
	}

	public static String buildColumnKey(String viewPath, String column) {
		return viewPath + KEY_SEPARATOR + column;
	}

	public static String buildUnionGroupKey(String viewPath, String unionCode) {
		return viewPath + KEY_SEPARATOR + unionCode;
	}

	public static String buildColumnMappingKey(String viewPath, String unionCode, String viewColumn) {
		return viewPath + KEY_SEPARATOR + unionCode + KEY_SEPARATOR + viewColumn;
	}

	public static String buildRulesKey(String viewPath, String rawPath) {
		return viewPath + KEY_SEPARATOR + rawPath;
	}
}
