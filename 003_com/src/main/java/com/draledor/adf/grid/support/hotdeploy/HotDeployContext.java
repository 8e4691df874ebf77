/*
 * Keeps one Spring context and one JarClassLoader per jar name, and builds, replaces or tears them
 * down as jar deploys and undeploys arrive through IHotDeployContext. Until readyToGo is true,
 * doDeploy only queues loaders in scannedLoaders, and processAfterStarted later deploys each
 * queued one. A deploy reads an optional namespace from the jar name into an inheritable
 * thread-local and unregisters the services of the previous loader for that name in every manager
 * type. It then scans the jar's class entries into a new child context and clears the namespace
 * when done. After each deploy or undeploy, dump logs what every manager holds.
 */
package com.draledor.adf.grid.support.hotdeploy;

import com.gemstone.gemfire.internal.ClassPathLoader;
import com.gemstone.gemfire.internal.HotDeployConfig;
import com.gemstone.gemfire.internal.IHotDeployContext;
import com.gemstone.gemfire.internal.JarClassLoader;
import com.draledor.adf.grid.manager.DeployableManager;
import com.draledor.adf.grid.manager.HotdeployHelper;
import com.draledor.adf.grid.manager.ManagerTypes;
import com.draledor.adf.grid.manager.hotdeploy.ADFInternalHDeployManager;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;

public class HotDeployContext implements IHotDeployContext {

	/**
	 * While false, doDeploy queues loaders instead of building contexts.
	 */
	public static boolean readyToGo = false; 
	/**
	 * Keyed by jar file name; an entry is put only after the context refreshes.
	 */
	public static final Map<String,AnnotationConfigApplicationContext> contextMap = new ConcurrentHashMap<>();
	public static final Map<String,JarClassLoader> loadermap = new ConcurrentHashMap<>();
	
	/**
	 * Inheritable, so threads created during a deploy see the same namespace; deploy and
	 * doUndeploy remove it in finally.
	 */
	private static final ThreadLocal<String> tl_deployNamespace = new InheritableThreadLocal<>(); 
	private static final String flag = "_NM_";
	/**
	 * Private file field of JarClassLoader; if the lookup failed it is null and
	 * getURLFromJarClassLoader returns null.
	 */
	static Field fileField;
	/**
	 * Loaders reported before readyToGo, keyed by jar name; a later report for the same name
	 * replaces the earlier loader.
	 */
	static Map<String,JarClassLoader> scannedLoaders;
	
	static{
		try{
			fileField = JarClassLoader.class.getDeclaredField("file");
		}catch(NoSuchFieldException|SecurityException e){
			LogUtil.getCoreLog().error("Errro file field,perhaps Gemfire version changed.",e);
		}
		scannedLoaders = new ConcurrentHashMap<>();
	}
	
	/**
	 * Returns the namespace set by findNM for the deploy or undeploy on this thread, or inherited
	 * from the thread that created it.
	 */
	public static final String getNamespace(){
		return tl_deployNamespace.get();
	}
	/**
	 * Unregisters each service in this type's manager whose class was loaded by exactly this
	 * loader, leaving services from other jars in place; a missing manager is skipped.
	 */
	private static final void undeploy(ManagerTypes type,JarClassLoader loader){
		DeployableManager mgm = HotdeployHelper.getInstance(type);
		if(mgm==null){
			return;
		}
		Iterator<String> keys = mgm.getRegistry().keySet().iterator();
		while(keys.hasNext()){
			String key = keys.next();
			Object srv = mgm.getService(key);
			if(srv.getClass().getClassLoader().equals(loader)){
				mgm.unregister(key);
				LogUtil.getCoreLog().debug("Unload {} for key:{}",type.name(),key);
			}
		}
	}
	public static final void undeploy(String jarFileName){
		try{
			JarClassLoader loader = loadermap.get(jarFileName);
			if(loader==null){
				return;
			}
			AnnotationConfigApplicationContext context = contextMap.get(jarFileName);
			if(context!=null){
				//unregister services first
				for(ManagerTypes type:ManagerTypes.values()){
					undeploy(type,loader);
				}
				context.close();
				loadermap.remove(jarFileName);
				contextMap.remove(jarFileName);
			}
			LogUtil.getCoreLog().info("Unload complete...");
			dump();
		}catch(Exception e){
			// Failures are logged with the jar name and do not propagate to the caller.
			LogUtil.getCoreLog().info("jar file:{}",jarFileName,e);
		}
	}
	
	public static final URL getURLFromJarClassLoader(JarClassLoader loader) {
		try {
			File f;
			// Locking on the shared Field keeps one thread from turning accessibility off while
			// another is between setAccessible(true) and get.
			synchronized(fileField){
				fileField.setAccessible(true);
				f = (File) fileField.get(loader);
				fileField.setAccessible(false);
			}
			return f.toURI().toURL();
		} catch (Exception e) {
			LogUtil.getCoreLog().error(e);
			return null;
		}
	}
	public static void main(String[] args) {
		String f1="_NM_QA_NM_xxx.jar";
		String nm = findNM(f1);
		System.out.println(nm);
	}
	/**
	 * Reads the namespace between the first two "_NM_" markers, e.g. "_NM_QA_NM_xxx.jar" gives
	 * "QA". With only one marker, no namespace is read. With one or no marker the thread's
	 * previous value is returned.
	 */
	private static final String findNM(String jarFileName){
		int i = jarFileName.indexOf(flag);
		if(i!=-1){
			// Searching from just past the first marker keeps that marker from matching itself.
			int n = jarFileName.indexOf(flag,i+flag.length());
			if(n!=-1){
				String nm = jarFileName.substring(i+flag.length(),n);
				tl_deployNamespace.set(nm);
			}
		}
		return tl_deployNamespace.get();
	}
	public static final void deploy(String jarFileName,JarClassLoader loader) {
		try{
			// Sets the thread namespace before any bean is created, so code run during scan and
			// refresh can read it through getNamespace.
			findNM(jarFileName);
			if(contextMap.containsKey(jarFileName)){
				try{
					// Redeploying the same jar name unregisters the old loader's services and closes
					// the old context first; a failed close is logged and the deploy goes on.
					JarClassLoader oldLoader = loadermap.get(jarFileName);
					if(oldLoader!=null){
						for(ManagerTypes type:ManagerTypes.values()){
							undeploy(type,oldLoader);
						}
					}
					AnnotationConfigApplicationContext oldContext = contextMap.get(jarFileName);
					oldContext.close();
				}catch(Exception e){
					LogUtil.getCoreLog().warn("context close",jarFileName,e);
				}
			}
			// Beans are loaded through GemFire's latest class path loader; the jar's own loader
			// only supplies the jar file's location.
			ClassLoader cl = ClassPathLoader.getLatest().asClassLoader();
			ResourceLoader resourceLoader = new DefaultResourceLoader(cl);
			HotDeployConfigApplicationContext context = new HotDeployConfigApplicationContext(jarFileName);
			ADFContext.addChild(context);
			context.register(HotDeployConfig.class);
			context.setResourceLoader(resourceLoader);
			context.setClassLoader(cl);
			URL url = getURLFromJarClassLoader(loader);
			String path = "jar:"+url+"!/**/*.class";
			context.scan(path);
			context.refresh();
			// The maps are updated only after refresh succeeds; on any failure the catch runs
			// undeploy for this name.
			contextMap.put(jarFileName,context);
			loadermap.put(jarFileName,loader);
			dump();
		}catch(Exception e){
			LogUtil.getCoreLog().info("Failed new context for jar file:{} with loader:{}",jarFileName,loader,e);
			undeploy(jarFileName);
		}finally{
			tl_deployNamespace.remove();
		}
	}
	public static void processAfterStarted(){
		// Deploys each jar that was queued before readyToGo, in map iteration order.
		scannedLoaders.entrySet().forEach(e->{
			deploy(e.getKey(),e.getValue());
		});
	}
	@Override
	public void doDeploy(String jarFileName, JarClassLoader loader) {
		if(loader!=null){
			if(!readyToGo){
				scannedLoaders.put(jarFileName,loader);
			}else{
				deploy(jarFileName,loader);
			}
		}else{
			LogUtil.getCoreLog().warn("Deploy executed for jar file:{}, but loader is null.",jarFileName);
		}
	}

	@Override
	public void doUndeploy(String jarFileName) {
		// The namespace is set from the jar name so the undeploy runs under it, and finally always
		// clears it.
		findNM(jarFileName);
		try{
			undeploy(jarFileName);
		}finally{
			tl_deployNamespace.remove();
		}
	}

	public static final void dump(){
		for(String type :HotdeployHelper.getManagers().keySet()){
			DeployableManager mgr = HotdeployHelper.getInstance(type);
			// Copying into a TreeMap logs each registry sorted by key.
			TreeMap<String,Object> trs = new TreeMap<>(mgr.getRegistry());
			LogUtil.getCoreLog().info("Loaded {}:{}",type,trs);
		}
		// Each handler is logged with its class loader, which shows which jar's version is active.
		if(ADFInternalHDeployManager.cacheListenerImpl!=null){
			LogUtil.getCoreLog().info("CacheListener:{}/{}",ADFInternalHDeployManager.cacheListenerImpl.getClass(),ADFInternalHDeployManager.cacheListenerImpl.getClass().getClassLoader());
		}
		if(ADFInternalHDeployManager.cacheWriterImpl!=null){
			LogUtil.getCoreLog().info("CacheWriterImpl:{}/{}",ADFInternalHDeployManager.cacheWriterImpl.getClass(),ADFInternalHDeployManager.cacheWriterImpl.getClass().getClassLoader());
		}
		if(ADFInternalHDeployManager.partitionListenerImpl!=null){
			LogUtil.getCoreLog().info("PartitionListenerImpl:{}/{}",ADFInternalHDeployManager.partitionListenerImpl.getClass(),ADFInternalHDeployManager.partitionListenerImpl.getClass().getClassLoader());
		}
	}
}
