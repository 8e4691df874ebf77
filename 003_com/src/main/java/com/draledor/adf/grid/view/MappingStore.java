/*
 * Keeps an in-memory index from a source row key to the set of view keys built from it, with one
 * index per view and source region pair. add and remove change the index under both the class lock
 * and a private lock. get reads without locking and returns the live inner map, so whoever holds
 * it sees later changes. Failures in add and remove are logged, not thrown.
 */
package com.draledor.adf.grid.view;

import com.draledor.adf.grid.utils.LogUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*

保存mapping，避免每次更新都查处回来

view_region_mapping的结构：

Map<Object,Set<Object>> = Pair<regoionKey,Set<viewKey>>

*/
public class MappingStore
{
	/**
	 * The outer key is the string from ViewRegionHelper.getMappingPath for the view and region;
	 * add creates every inner map and set as a concurrent collection. Example:
	 * add("/v","/r","k1","a") then add("/v","/r","k1","b") leaves the entry for ("/v","/r") as
	 * {k1: {a, b}}.
	 */
	private static Map<Object,Map<Object,Set<Object>>> localCache=new ConcurrentHashMap<Object,Map<Object,Set<Object>>>();
	
	
	//对localcache加锁
	private final static Object lock=new Object();
	
	/**
	 * A duplicate viewKey is absorbed by the set, so adding the same four arguments twice leaves
	 * one entry.
	 */
	public synchronized static void add(String viewPath,String regionPath,Object regionKey,Object viewKey)
	{
		try
		{
			synchronized(lock)
			{
				String key=ViewRegionHelper.getMappingPath(viewPath, regionPath);

				if (localCache.containsKey(key))
				{
					Map<Object,Set<Object>> map=localCache.get(key);

					Set<Object> viewKeyList=null;	

					if (map.containsKey(regionKey))
					{
						viewKeyList=map.get(regionKey);
					}
					else
					{
						// The first view key for a region key under an existing pair starts a new
						// concurrent set.
						viewKeyList=ConcurrentHashMap.newKeySet();
					}
					viewKeyList.add(viewKey);

					map.put(regionKey, viewKeyList);

					localCache.put(key, map);
					
					LogUtil.getCoreLog().debug("localCache.get({}), regionKey:{},add viewKey:{} to viewKeyList:{}",key,regionKey,viewKey,viewKeyList);
				}
				else
				{
					// The inner map and sets are concurrent, so readers going through get without
					// the lock never see them mid-update.
					Map<Object,Set<Object>> map=new ConcurrentHashMap<Object,Set<Object>>();
					Set<Object> viewKeyList=ConcurrentHashMap.newKeySet();
					viewKeyList.add(viewKey);
					map.put(regionKey, viewKeyList);
					localCache.put(key, map);
					LogUtil.getCoreLog().debug("localCache not contains key:{}, regionKey:{},add viewKey:{} to viewKeyList:{}",key,regionKey,viewKey,viewKeyList);
				}
			}
		}		
		catch (Exception e)
		{
			LogUtil.getCoreLog().error("add viewPath:{},regionPath:{},regionKey:{},viewKey:{},error:{}",viewPath,regionPath,regionKey,viewKey,e);
		}
	}

	/**
	 * Only takes the view key out of its set. An emptied set stays under its region key, and a
	 * missing pair or region key only logs at debug level.
	 */
	public synchronized static void remove(String viewPath,String regionPath,Object regionKey,Object viewKey)
	{
		try
		{
			synchronized(lock)
			{	
				String key=ViewRegionHelper.getMappingPath(viewPath, regionPath);

				if (localCache.containsKey(key))
				{
					Map<Object,Set<Object>> map=localCache.get(key);

					if (map.containsKey(regionKey))
					{
						Set<Object> viewKeyList=map.get(regionKey);

						viewKeyList.remove(viewKey);

						map.put(regionKey, viewKeyList);

						localCache.put(key, map);
						
						LogUtil.getCoreLog().debug("localCache.get({}) contains regionKey:{},remove viewKey:{} to viewKeyList:{}",key,regionKey,viewKey,viewKeyList);
					}
					else
					{
						LogUtil.getCoreLog().debug("localCache.get({}) does't contains regionKey:{}",key,regionKey);
					}
				}
				else
				{
					LogUtil.getCoreLog().debug("localCache does't contains key:{}",key);
				}
			}
		}
		catch (Exception e)
		{
			LogUtil.getCoreLog().error("remove viewPath:{},regionPath:{},regionKey:{},viewKey:{},error:{}",viewPath,regionPath,regionKey,viewKey,e);
		}
	}
	
	/**
	 * Returns null when the pair has never been added; otherwise it returns the same map that add
	 * and remove change, not a copy.
	 */
	public static Map<Object, Set<Object>> get(String viewPath,String regionPath)
	{
		String key=ViewRegionHelper.getMappingPath(viewPath, regionPath);

		if (localCache.containsKey(key))
		{
			return localCache.get(key);
		}
		return null;

	}
	
	
}
