/*
 * Stand-in for the SystemClassPathManager of GemFire 7's gfsh tools, which no registry serves (the
 * served GemFire, Apache Geode 1.0.0-incubating.M1, has no such package). Only the two members
 * ClassPathFunction calls are here. On Java 9 and later the system
 * class loader takes no more jars, so the jars are put in a class loader of their own that GemFire's
 * ClassPathLoader searches (as it searches the jars deployed with gfsh): classes that the member
 * loads through ClassPathLoader.getLatest() (functions, listeners, rules) find them.
 */
package com.gemstone.gemfire.internal.tools.gfsh.app.misc.util;

import com.gemstone.gemfire.internal.ClassPathLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds jar files to the class path of this member.
 */
public class SystemClassPathManager {

	/**
	 * Adds the jar (or class directory) to the class path.
	 */
	public static void addFile(File file) throws IOException {
		if (!file.exists()) {
			throw new IOException("File not found: " + file.getAbsolutePath());
		}
		add(new URL[] { file.toURI().toURL() });
	}

	/**
	 * Adds every *.jar file of the directory to the class path.
	 */
	public static void addJarsInDir(String dir) throws IOException {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			throw new IOException("Not a directory: " + dir);
		}
		List<URL> urls = new ArrayList<URL>();
		for (File f : files) {
			if (f.isFile() && f.getName().endsWith(".jar")) {
				urls.add(f.toURI().toURL());
			}
		}
		add(urls.toArray(new URL[urls.size()]));
	}

	private static synchronized void add(URL[] urls) {
		if (urls.length == 0) {
			return;
		}
		ClassLoader loader = new URLClassLoader(urls, SystemClassPathManager.class.getClassLoader());
		ClassPathLoader.getLatest().addOrReplaceAndSetLatest(loader);
	}
}
