/*
 * Registers views against their source regions and writes built view rows together with their key
 * mappings. addMeta records a two-way link in the view meta region. Under the view name it stores
 * a map from region name to whether that region is the main one. Under the region name it stores
 * the set of view names using it, and it then checks that the view's mapping region for that
 * source exists. processMapping fills a per-region map from MappingKey strings to view keys.
 * commit writes the view rows, then each region's map into its mapping region, and empties both
 * maps so the caller can reuse them for the next batch.
 */
package com.draledor.adf.grid.view;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.client.api.remote.RawDataHelper;
import com.draledor.adf.client.api.remote.RawDataTemplate;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.domain.MappingKey;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class BaseView
{
	public void addMeta(String viewName,String regionName,boolean is_main) throws Exception
	{
		try
		{
			Region viewMetaRegion=ViewRegionHelper.getViewMetaRegion();
			if (viewMetaRegion==null)
			{
				throw new Exception("can't create Region _view_meta.");
			}
			// The same lock as ViewMetaHelper.addMeta, which writes the same entries.
			synchronized (ViewMetaHelper.class)
			{
			// The stored value must be a HashMap or the cast fails; a view seen for the first time
			// has no entry and starts with a new map.
			Map<String,Boolean> rlist=(HashMap<String, Boolean>)viewMetaRegion.get(viewName);
			if (rlist==null)
			{
				rlist=new HashMap<String, Boolean>();
			}
			// Adding the same region again just overwrites its main flag.
			rlist.put(regionName, is_main);
			// The map is read, changed and put back under the lock, so two callers adding regions
			// to the same view at once do not lose either addition.
			viewMetaRegion.put(viewName, rlist);
			
			// The reverse entry is keyed by region name and holds the set of every view added for
			// that region; the stored value must be a HashSet.
			HashSet<String> vlist=(HashSet<String>)viewMetaRegion.get(regionName);
			if (vlist==null)
			{
				vlist=new HashSet<String>();
			}
			vlist.add(viewName);
			viewMetaRegion.put(regionName, vlist);
			
			ViewMetaHelper.addViewName(viewName);
			}
			
			// This runs after the lock is released; a null result is reported as a failure to
			// create the mapping region for this view and region.
			Region viewMappingRegion=ViewRegionHelper.getViewMappingRegion(viewName, regionName);
			if (viewMappingRegion==null)
			{
				throw new Exception("can't create Mapping Region for view :"+viewName +" and region:"+regionName);
			}
			
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	protected  Map<String, Object> getCallbackArgs() {
	    JsonObject obj = JsonObject.create();
	    // Passed as the callback argument of the view putAll in commit, so these writes carry the
	    // batching flag set to true.
	    obj.append("adf.import.batching", true);
	    return obj.toMap();
	  }	

	public void commit(RawDataTemplate viewTpl,Map views,Map mapping)
	{
		viewTpl.putAll(views,getCallbackArgs());
		
		
		//save the mapping
		Iterator<String> it=mapping.keySet().iterator();
		while(it.hasNext())
		{
			String regionName=it.next();
			String viewMappingPath=ViewRegionHelper.getMappingFullPath(viewTpl.getFullPath(), regionName);
			RawDataTemplate tpl = RawDataHelper.getInstance().createTemplate(viewMappingPath);
			
			
			// Each region's map, as built by processMapping, goes to its own mapping region, whose
			// path is derived from the view path and the region name.
			tpl.putAll(((Map)mapping.get(regionName)));
		}
		LogUtil.getAppLog().info("Finish build " + views.size() + "," + new Date());
		// Both maps are emptied after writing, so anything the caller still needs from them must
		// be read before calling commit.
		views.clear();
		mapping.clear();
	}
	
	protected void processMapping(Map<String, Map<String, Object>> mapping, String[] regionName, String[] regionKey, String viewKey)
	{
		// regionName and regionKey are parallel arrays: regionKey[i] is the row key in
		// regionName[i], so regionKey must be at least as long. Example: regions {"/a","/b"}, keys
		// {"k1","k2"} and view key "v1" give mapping["/a"] = {MappingKey("k1","v1").getKey():
		// "v1"}, and likewise for "/b".
		for (int i = 0, l = regionName.length; i < l; i++)
		{
			Map<String, Object> m = mapping.get(regionName[i]);

			if (m == null)
			{
				m = new HashMap<String, Object>();
			}
			String rk = regionKey[i];
			MappingKey key = new MappingKey(rk, viewKey);
			m.put(key.getKey(), viewKey);

			mapping.put(regionName[i], m);
		}
	}	
}
