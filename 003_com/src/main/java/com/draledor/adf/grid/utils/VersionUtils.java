package com.draledor.adf.grid.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The version of the local ADF code, read from the "version" key of adf-version.properties on the
 * classpath, and the checks on versions that pick the remote call protocol. A version is written
 * major.minor.patch with an optional suffix, e.g. "0.3.2" or "0.3.2-VIEW".
 */
public class VersionUtils {

	public static final String VERSION_FILE = "adf-version.properties";

	private static final Pattern NUMBERS = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

	private static String version;

	/**
	 * Reads the version file and keeps its version; null when the file or its key is missing.
	 */
	public static String findLocalVersion() {
		Properties prop = new Properties();
		try (InputStream in = VersionUtils.class.getClassLoader().getResourceAsStream(VERSION_FILE)) {
			if (in != null) {
				prop.load(in);
			}
		} catch (IOException e) {
			LogUtil.getCoreLog().error(e);
		}
		version = prop.getProperty("version");
		LogUtil.getCoreLog().info("Found local version:{}", version);
		return version;
	}

	/**
	 * The local version, read from the version file on first use.
	 */
	public static String localVersion() {
		if (version == null) {
			findLocalVersion();
		}
		return version;
	}

	/**
	 * Same as {@link #localVersion()}.
	 */
	public static String getVersion() {
		return localVersion();
	}

	/**
	 * True for a version before 0.3.2.
	 */
	public static boolean below_v_0_3_2(String version) {
		return compare(version, 0, 3, 2) < 0;
	}

	/**
	 * True for the VIEW build of 0.3.2 (a 0.3.2 version whose suffix names VIEW).
	 */
	public static boolean is_v_0302_VIEW(String version) {
		return compare(version, 0, 3, 2) == 0 && version.toUpperCase().contains("VIEW");
	}

	private static int compare(String version, int major, int minor, int patch) {
		Matcher m = NUMBERS.matcher(version);
		m.find();
		int[] own = { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
		int[] other = { major, minor, patch };
		for (int i = 0; i < own.length; i++) {
			if (own[i] != other[i]) {
				return own[i] < other[i] ? -1 : 1;
			}
		}
		return 0;
	}
}
