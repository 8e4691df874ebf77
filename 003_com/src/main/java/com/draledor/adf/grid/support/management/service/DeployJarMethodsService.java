/*
 * Remote, security-checked listing run on every server of the public methods in the jars deployed
 * to it. A JarDeployer over the deploy working directory from the distributed system config
 * supplies one class loader per jar. Each jar file is read fully into memory and its entries are
 * scanned for .class files. Each class is loaded through ClassPathLoader and its methods are
 * collected, keyed jar name to class name to method strings. Classes or jars that fail are left
 * out instead of failing the call.
 */
package com.draledor.adf.grid.support.management.service;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.internal.ClassPathLoader;
import com.gemstone.gemfire.internal.JarClassLoader;
import com.gemstone.gemfire.internal.JarDeployer;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

@RemoteService(securityCheckFlag = true)
public class DeployJarMethodsService
{

	/**
	 * convert jar file to byte array
	 * @param jarFile
	 * @throws IOException
	 */
	private byte[] getJarContent(File jarFile) throws IOException
	{
		byte[] data;
		InputStream inputStream = new FileInputStream(jarFile);
		try {
			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
			// The file is read in 4096-byte chunks until read returns -1, so the whole jar is held
			// in memory.
			byte[] bytes = new byte[4096];
			int bytesRead;
		    while( ( bytesRead = inputStream.read( bytes ) ) != -1 )
		    {
		        byteOutStream.write( bytes, 0, bytesRead );
		    }
		    data = byteOutStream.toByteArray();
		} finally {
			// Closing in finally releases the file handle even when a read throws.
			inputStream.close();
		}
	    return data;
	}



    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public Map<String, Map<String, List<String>>> getMethodsFromJar()
    {

		Map<String, Map<String, List<String>>> methodsMap = new HashMap<String, Map<String, List<String>>>();

		Cache cache = CacheFactory.getAnyInstance();

		// check deployed jar from config
		JarDeployer jarDeployer = new JarDeployer(((GemFireCacheImpl) cache).getDistributedSystem().getConfig().getDeployWorkingDir());
		List<JarClassLoader> jarClassLoaders = jarDeployer.findJarClassLoaders();

		for (JarClassLoader jarClassLoader : jarClassLoaders)
		{
			String jarName = jarClassLoader.getJarName();
			Map<String, List<String>> methods = new HashMap<String, List<String>>();

			String filePath = null;

			try
			{
				// Any exception while reading or scanning this jar leaves it out of the map, and
				// the remaining jars are still processed.
				filePath = jarClassLoader.getFileCanonicalPath();
				File jarFile = new File(filePath);
				byte[] content = getJarContent(jarFile);

				methods = loadClasses(content);
				methodsMap.put(jarName, methods);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return methodsMap;
	}

	// Load classes from jar's byte content.
    private Map<String, List<String>> loadClasses(byte[] content)
	{
		Map<String, List<String>> methodInMap = new HashMap<String, List<String>>();

		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
		JarInputStream jarInputStream = null;
		try
		{
			jarInputStream = new JarInputStream(byteArrayInputStream);
			JarEntry jarEntry = jarInputStream.getNextJarEntry();
			while (jarEntry != null)
			{
				if (jarEntry.getName().endsWith(".class"))
				{
					// Entry path to class name, e.g. "com/a/B.class" becomes "com.a.B.class" and
					// is cut by its original length 13 minus 6, giving "com.a.B".
					String className = jarEntry.getName().replaceAll("/", "\\.").substring(0, jarEntry.getName().length() - 6);

					try {
						Class<?> clazz = ClassPathLoader.getLatest().forName(className);

						// getMethods returns public methods including inherited ones, so the
						// filter below narrows them.
						Method methods[] = clazz.getMethods();
						List<String> methodsList = new ArrayList<String>();

						for (int i = 0; i < methods.length; i++)
						{
							// This keeps methods whose signature text contains the class name,
							// such as those the class declares. Methods inherited from classes
							// like Object are dropped unless their signature mentions it.
							if (methods[i].toString().contains(className))
							{
								methodsList.add(methods[i].toString());
							}
						}

						// A loaded class with no matching methods still gets an empty list.
						methodInMap.put(className, methodsList);

					} catch (ClassNotFoundException cnfex) {
						cnfex.printStackTrace();
					} catch (NoClassDefFoundError e) {
						// ignore;
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}

				jarEntry = jarInputStream.getNextJarEntry();
			}
		}
		catch (IOException e)
		{
			// A read error aborts the whole jar. getMethodsFromJar catches it and omits that jar.
			throw new IllegalStateException("Unable to read jar content", e);
		}
		finally
		{
			try
			{
				// The stream is still null if the JarInputStream constructor threw.
				if (jarInputStream != null)
				{
					jarInputStream.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		return methodInMap;
	}



}
