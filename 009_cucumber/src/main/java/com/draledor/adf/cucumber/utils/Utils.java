package com.draledor.adf.cucumber.utils;

import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.grid.support.IGridService;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.Util;

/**
 * Helpers of the cucumber steps.
 */
public class Utils {

	/**
	 * Waits until the async event queues of the path (on every member that hosts it) hold no event.
	 */
	public static void waitAQComplete(String fullPath) {
		IGridService srv = IBiz.lookup(IGridService.class);
		int size = srv.getQueueSize(fullPath);
		while (size > 0) {
			LogUtil.getCoreLog().info("Path:{} async queue size:{}", fullPath, size);
			Util.sleep(500);
			size = srv.getQueueSize(fullPath);
		}
	}
}
