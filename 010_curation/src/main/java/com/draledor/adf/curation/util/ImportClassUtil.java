package com.draledor.adf.curation.util;

import com.draledor.adf.curation.entity.VOImport;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Collects the classes of a hook jar, so hooks named in a curation XML can be imported by the
 * generated logic class.
 */
public class ImportClassUtil {

	/**
	 * Adds the entry name of every class in the jar, e.g. "com/draledor/pangea/hook/GDMUnitEvolHook.class",
	 * to the shared VOImport list.
	 */
	@SuppressWarnings("unchecked")
	public static void processImprotClassOfHook(String jarPath) {
		VOImport voImport = VOImport.getInstance();
		try (JarFile jarFile = new JarFile(jarPath)) {
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (name.endsWith(".class")) {
					voImport.add(name);
				}
			}
		} catch (IOException e) {
			LogUtil.getCoreLog().error("read hook jar error, jar:{}", jarPath, e);
		}
	}
}
