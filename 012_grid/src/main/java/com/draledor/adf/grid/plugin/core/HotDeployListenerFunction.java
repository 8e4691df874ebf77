/*
 * A function that replaces a cache listener on a region while it is running. It takes two string
 * arguments: the region's full path and the listener's class name. Every listener of that exact
 * class is removed, then a new instance is created from the latest classes known to
 * ClassPathLoader and added. Wrong arguments produce a usage message, and any exception is sent
 * back to the caller.
 */
package com.draledor.adf.grid.plugin.core;

import com.gemstone.gemfire.cache.CacheListener;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionAdapter;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.internal.ClassPathLoader;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.system.ADFConfigHelper;

import java.util.ArrayList;
import java.util.List;

public class HotDeployListenerFunction extends FunctionAdapter{

	private static final long serialVersionUID = -3638593611087126042L;

	@Override
	public void execute(FunctionContext fc) {
		try{
			String member = ADFConfigHelper.getMemberName();
			String[] args = (String[])fc.getArguments();
			if(args!= null && args.length == 2){
				String path = args[0];
				String className = args[1];
				Region r = RegionHelper.getRegion(path);
				CacheListener[] oldList = r.getAttributes().getCacheListeners();
				// Matching listeners are collected first and removed after the scan, so more than
				// one listener of the class can be removed.
				List<CacheListener> needRemove = new ArrayList<CacheListener>();
				for(CacheListener oldCl:oldList){
					if(oldCl.getClass().getName().equals(className)){
						needRemove.add(oldCl);
					}
				}
				for(CacheListener oldCl:needRemove){
					r.getAttributesMutator().removeCacheListener(oldCl);
				}
				// The class must have a public no-argument constructor and must implement
				// CacheListener.
				CacheListener listener = (CacheListener)ClassPathLoader.getLatest().forName(className).newInstance();;
				r.getAttributesMutator().addCacheListener(listener);
				fc.getResultSender().lastResult("Added listener:"+className+" for path:"+path +" successful on member:"+member);

			}else{
				fc.getResultSender().lastResult("Error parameter for add listener,example:fullpath,className");
			}
		}catch(Exception e){
			fc.getResultSender().sendException(e);
		}

	}

	@Override
	public String getId() {
		// The function is registered and invoked under its class name.
		return this.getClass().getName();
	}

}
