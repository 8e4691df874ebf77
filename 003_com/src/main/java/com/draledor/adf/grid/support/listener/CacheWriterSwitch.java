/*
 * Keeps a process-wide set of region paths whose writer and listener audit handling is turned off.
 * switchOff adds a path, switchOn removes it and disableWrite tests for it. Every path is
 * normalized with escapePath first, so all three methods compare the same form.
 */
package com.draledor.adf.grid.support.listener;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class CacheWriterSwitch {
	/**
	 * A concurrent set, because cache callbacks on many threads read it while switch calls change
	 * it.
	 */
	private static final Set<String> disableNames = new ConcurrentSkipListSet<String>();
	
	public static final void switchOn(String path) {
		path = GridPathNameUtil.escapePath(path);
		// Only switchOn requires the region to exist on this member and throws ADFException
		// otherwise; switchOff adds any path unchecked.
		Region r = RegionHelper.getRegion(path);
		//TODO, region is created on all members,seems no necessary to check
		if (r == null) {
			LogUtil.getCoreLog().error("Path:" + path+ " no region exist on member:" + ADFConfigHelper.getMemberName());
			throw new ADFException("Path:" + path + " no region exist on member:" + ADFConfigHelper.getMemberName());
		}
		disableNames.remove(path);
	}
	
	public static final boolean disableWrite(String path) {
		path = GridPathNameUtil.escapePath(path);
		return disableNames.contains(path);
	}
	
	public static final void switchOff(String path) {
		path = GridPathNameUtil.escapePath(path);
		disableNames.add(path);
	}
	
	/**
	 * Returns the live set rather than a copy, so changes made through it switch regions on or off
	 * directly.
	 */
	public static final Set<String> getNames() {
		return disableNames;
	}
}
