/*
 * Eagerly created singleton whose synchronized init loads ViewInfoCache and then ensures the
 * mapping regions exist.
 */
package com.draledor.adf.grid.view2;

import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view2.common.View2RegionHelper;
import com.draledor.adf.grid.view2.common.ViewInfoCache;

public class ViewEngine {

	private static final ViewEngine inst = new ViewEngine();

	public static ViewEngine getInstance(){
		return inst;
	}

	public synchronized void init(){
		LogUtil.startTimer();
		LogUtil.getCoreLog().info("Initializing ViewEngine...");
		try{
			ViewInfoCache.getInstance().init();
			View2RegionHelper.ensureMappingRegions();
		}catch(Exception e){
			// Failures are only logged as warnings, so startup goes on; the finally block always
			// logs the elapsed time.
			LogUtil.getCoreLog().warn("", e);
		}finally {
			LogUtil.getCoreLog().info("ViewEngine initialized! cost={}", LogUtil.cost());
		}
	}


}
