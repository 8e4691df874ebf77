/*
 * Caches one view builder per main-region and view pair, together with the rule path it was made
 * with. Both static concurrent maps use the same key, so they stay paired. A request returns the
 * cached builder only when the stored path matches, ignoring case; otherwise a new builder
 * replaces the cached one. clearDrlCache drops every pair built from a given rule path.
 */
package com.draledor.adf.grid.view.builder;

import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class ViewBuilderFactory {
	
	private static Map<String,String> drlMap = new ConcurrentHashMap<String, String>();
	
	private static Map<String,IViewBuilder> map = new ConcurrentHashMap<String,IViewBuilder>();
	
	public static IViewBuilder createBuilder(String mainRegionFullPath, String viewFullPath, String drlFilePath){
		// The key is a plain concatenation, e.g. main "a/x" and view "a/y" give "a/xa/y".
		StringBuilder sb = new StringBuilder();
		sb.append(mainRegionFullPath);
		sb.append(viewFullPath);
		String drlkey = sb.toString();
		if(drlMap.containsKey(drlkey))
		{
			String logedDrlFilePath = drlMap.get(drlkey);
			
			if (StringUtils.equalsIgnoreCase(logedDrlFilePath, drlFilePath)) {
				return map.get(drlkey);
			}
			
		}
		
		IViewBuilder vb =  new ViewBuilderImpl(mainRegionFullPath, viewFullPath, drlFilePath);
		
		drlMap.put(drlkey, drlFilePath);
		map.put(drlkey, vb);
		LogUtil.getCoreLog().info("create IViewBuilder region:{},view:{},drlFile:{}",mainRegionFullPath,viewFullPath,drlFilePath);
		return vb;
	}

	public static void clearDrlCache(String drlFilePath) {
		// An empty path matches nothing, so there is nothing to clear.
		if (StringUtils.isEmpty(drlFilePath)) {
			return;
		}

		// Matching keys are collected first and removed afterwards, so the removal loop removes
		// from both maps together.
		List<String> keysForClear = new ArrayList<>();
		Iterator<String> itr = drlMap.keySet().iterator();
		String key, val;
		while (itr.hasNext()) {
			key = itr.next();
			val = drlMap.get(key);

			if (StringUtils.equalsIgnoreCase(drlFilePath, val)) {
				keysForClear.add(key);
			}
		}

		int cnt = keysForClear.size();
		for (int i = 0; i < cnt; i++) {
			drlMap.remove(keysForClear.get(i));
			map.remove(keysForClear.get(i));
		}

	}
}
