package com.draledor.adf.grid.common;

/**
 * Path names of the grid. A path (GemFire region full path) starts with "/", e.g. "/a/b"; a
 * path may be written after a grid naming and ":", e.g. "naming:/a/b".
 */
public class GridPathNameUtil {

	private static final String PATH_SEPARATOR = "/";

	private static final String NAMING_SEP = ":";

	/**
	 * The path as a region full path: surrounding blanks removed and "/" put in front when
	 * missing, so "test" gives "/test" and "/sales" stays "/sales". Null stays null.
	 */
	public static String escapePath(String path) {
		if (path == null) {
			return null;
		}
		return formatPathWithPrefix(path.trim());
	}

	/**
	 * The path with a leading "/": "a/b" gives "/a/b". Null stays null.
	 */
	public static String formatPathWithPrefix(String path) {
		if (path == null || path.startsWith(PATH_SEPARATOR)) {
			return path;
		}
		return PATH_SEPARATOR + path;
	}

	/**
	 * The path without its leading "/": "/_HOST" gives "_HOST"; a path without one is returned as
	 * it is. Null stays null.
	 */
	public static String formatPathWithoutPrefix(String path) {
		if (path == null || !path.startsWith(PATH_SEPARATOR)) {
			return path;
		}
		return path.substring(PATH_SEPARATOR.length());
	}

	/**
	 * The name of a remote service prefixed by its grid, "gridId:serviceName".
	 */
	public static String formatRemoteNameWithPrefix(String gridId, String serviceName) {
		return gridId + NAMING_SEP + serviceName;
	}

	/**
	 * The path as a user names it: any grid naming before ":" dropped and the rest escaped, so
	 * "naming:/a/b" and "a/b" both give "/a/b".
	 */
	public static String getUserPath(String path) {
		if (path == null) {
			return null;
		}
		int i = path.indexOf(NAMING_SEP);
		if (i != -1) {
			path = path.substring(i + NAMING_SEP.length());
		}
		return escapePath(path);
	}
}
