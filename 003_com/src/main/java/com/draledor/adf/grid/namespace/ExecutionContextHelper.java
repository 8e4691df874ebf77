package com.draledor.adf.grid.namespace;

import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.hotdeploy.HotDeployContext;
import com.draledor.adf.grid.utils.VersionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The namespace a call runs in, per thread. A namespace comes from a hot-deployed jar named
 * "_NM_<namespace>_NM_<name>.jar"; its services are registered as "<namespace>/<id>" and its
 * paths live under "/<namespace>". No namespace, or "PRD", means the plain ids and paths.
 */
public class ExecutionContextHelper {

	private static final String PRD = "PRD";

	private static final String FLAG = "_NM_";

	private static final ThreadLocal<String> namespace = new ThreadLocal<String>();

	public static void setNamespace(String nm) {
		namespace.set(nm);
	}

	public static void clearNamespace() {
		namespace.remove();
	}

	public static String currentNamespace() {
		return namespace.get();
	}

	/**
	 * The namespace of the path when it lies in one, else this thread's namespace.
	 */
	public static String currentNamespace(String path) {
		String nm = checkNamespace(path);
		return nm != null ? nm : currentNamespace();
	}

	/**
	 * The version a remote call is made with: this program's version.
	 */
	public static String currentVersion() {
		return VersionUtils.localVersion();
	}

	/**
	 * The namespace the path lies in: "/QA/a/b" lies in QA when a jar of namespace QA is
	 * deployed on this member. Null for any other path.
	 */
	public static String checkNamespace(String path) {
		if (StringUtils.isEmpty(path)) {
			return null;
		}
		String fullPath = GridPathNameUtil.escapePath(path);
		for (String jarFileName : HotDeployContext.contextMap.keySet()) {
			String nm = namespaceOfJar(jarFileName);
			if (StringUtils.isEmpty(nm) || PRD.equals(nm)) {
				continue;
			}
			if (fullPath.equals("/" + nm) || fullPath.startsWith("/" + nm + "/")) {
				return nm;
			}
		}
		return null;
	}

	/**
	 * The path in this thread's namespace: with namespace QA, "/a/b" gives "/QA/a/b". A path
	 * already in it, a system path (/_ADF/..., /_HOST/..., which no namespace has), or a thread
	 * without a namespace (or PRD), keeps the path as given.
	 */
	public static String processNamespace(String path) {
		String nm = currentNamespace();
		if (path == null || StringUtils.isEmpty(nm) || PRD.equals(nm) || !RegionHelper.isNormalRegion(path)) {
			return path;
		}
		String fullPath = GridPathNameUtil.escapePath(path);
		if (fullPath.equals("/" + nm) || fullPath.startsWith("/" + nm + "/")) {
			return fullPath;
		}
		return "/" + nm + fullPath;
	}

	private static String namespaceOfJar(String jarFileName) {
		int i = jarFileName.indexOf(FLAG);
		if (i == -1) {
			return null;
		}
		int n = jarFileName.indexOf(FLAG, i + FLAG.length());
		if (n == -1) {
			return null;
		}
		return jarFileName.substring(i + FLAG.length(), n);
	}
}
