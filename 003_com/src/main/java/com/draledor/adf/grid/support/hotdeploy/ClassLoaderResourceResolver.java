package com.draledor.adf.grid.support.hotdeploy;

import com.gemstone.gemfire.internal.JarClassLoader;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class ClassLoaderResourceResolver implements ResourcePatternResolver{

	
	/**
	 * Spring resolver bound to the loader given to a constructor; getResource, getClassLoader and
	 * every per-URL pattern search go through it.
	 */
	PathMatchingResourcePatternResolver resolver;
	/**
	 * The private "file" field of JarClassLoader; it stays null if the lookup fails, and that
	 * failure is only logged.
	 */
	Field fileField;
	
	public ClassLoaderResourceResolver() {
		try{
			this.fileField = JarClassLoader.class.getDeclaredField("file");
		}catch(NoSuchFieldException|SecurityException e){
			LogUtil.getCoreLog().error("Errro file field,perhaps Gemfire version changed.",e);
		}
	}
	public ClassLoaderResourceResolver(URLClassLoader classLoader) {
		this();
		this.resolver = new PathMatchingResourcePatternResolver(classLoader);
	}
	public ClassLoaderResourceResolver(JarClassLoader classLoader) {
		this();
		this.resolver = new PathMatchingResourcePatternResolver(classLoader);
	}
	public URL getURLFromJarClassLoader(JarClassLoader loader) {
		try {
			// The field is opened just for this read, so the result is the URL of the jar file
			// behind the loader; any failure, including a null field, is logged and yields null.
			this.fileField.setAccessible(true);
			File f = (File) this.fileField.get(loader);
			this.fileField.setAccessible(false);
			return f.toURI().toURL();
		} catch (Exception e) {
			LogUtil.getCoreLog().error(e);
			return null;
		}
	}
	@Override
	public Resource[] getResources(String locationPattern) throws IOException {
		List<Resource> list = new ArrayList<>();
		// The branch is chosen by loader type: a URLClassLoader contributes each URL it holds, a
		// JarClassLoader its one jar file, and any other loader gives an empty array.
		if(this.getClassLoader() instanceof URLClassLoader){
			URLClassLoader loader = (URLClassLoader) this.getClassLoader();
			URL[] urls = loader.getURLs();
			for(URL url:urls){
				String path = "jar:"+url+"!/**/*.class";
				Resource[] resources = this.resolver.getResources(path);
				list.addAll(Arrays.asList(resources));
			}
		}else if(this.getClassLoader() instanceof JarClassLoader){
			JarClassLoader loader = (JarClassLoader) this.getClassLoader();
			URL url = this.getURLFromJarClassLoader(loader);
			String path = "jar:"+url+"!/**/*.class";
			Resource[] resources = this.resolver.getResources(path);
			list.addAll(Arrays.asList(resources));
		}
		Resource[] result = new Resource[list.size()];
		list.toArray(result);
		return result;
	}

	@Override
	public Resource getResource(String location) {
		return this.resolver.getResource(location);
	}

	@Override
	public ClassLoader getClassLoader() {
		return this.resolver.getClassLoader();
	}
	
	
	public static void main(String[] args) throws Exception {
		String fn = "C:/tmp/gemlite/deploy/vf.gf#adf-plugin-0.0.1-SNAPSHOT.jar#1";
		String fn2 = "C:/tmp/gemlite/deploy/vf.gf#adf-plugin-0.0.1-SNAPSHOT.jar#2";
		File f = new File(fn);
		String mapp = "jar:"+f.toURI().toURL()+"!/**/*.class";
		f1(f,mapp);
		f2(f,mapp);
		
		File f2 = new File(fn2);
		String mapp2 = "jar:"+f.toURI().toURL()+"!/**/*.class";
		f3(f2,mapp2);
	}
	public static void f3(File f,String mapp) throws Exception{
		// The whole jar is read into memory because this JarClassLoader constructor takes the
		// jar's bytes along with its File.
		RandomAccessFile ra = new RandomAccessFile(f, "r");
		byte[] bytes = new byte[(int) ra.length()];
		ra.read(bytes);
		ra.close();
		
		JarClassLoader lod = new JarClassLoader(f, "hel", bytes);
		ClassLoaderResourceResolver res = new ClassLoaderResourceResolver(lod);
		// getResources builds its own class-entry pattern from the loader, so "*" here still lists
		// the jar's classes.
		Resource[] ress = res.getResources("*");
		System.out.println(Arrays.asList(ress));
	}
	public static void f1(File f,String mapp) throws Exception{
		
		// A plain URLClassLoader over the same jar, searched with the given jar: pattern.
		URLClassLoader loader = new URLClassLoader(new URL[] { f.toURI().toURL() });

		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(loader);
		Resource[] rr = resolver.getResources(mapp);
		System.out.println(Arrays.asList(rr));

	}
	
	public static void f2(File f,String mapp) throws Exception{
		RandomAccessFile ra = new RandomAccessFile(f, "r");
		byte[] bytes = new byte[(int) ra.length()];
		ra.read(bytes);
		ra.close();

		
		JarClassLoader lod = new JarClassLoader(f, "hel", bytes);
		// Prints what the JarClassLoader reports for the root resource and for a loaded class's
		// package, then runs the same jar: pattern through a resolver built on it.
		URL u1 = lod.getResource("/");
		System.out.println("u1="+u1);
		Class cls = lod.loadClass("com.draledor.adf.grid.plugin.core.MyService");
		System.out.println(cls+" "+cls.getResource(""));
		PathMatchingResourcePatternResolver resolver2 = new PathMatchingResourcePatternResolver(lod);
		Resource[] rr2 = resolver2.getResources(mapp);
		System.out.println(Arrays.asList(rr2));
	}
	
}
