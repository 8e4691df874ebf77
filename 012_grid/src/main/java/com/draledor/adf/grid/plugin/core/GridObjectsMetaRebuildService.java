/*
 * Writes every entry of the grid objects meta region whose object type matches the given ordinal
 * back under the same key. Each matching entry therefore goes through a fresh put. originEnum is
 * an index into GridObjectType.values(), so an out-of-range value throws before the region is
 * read. The method returns true whenever it completes.
 */
package com.draledor.adf.grid.plugin.core;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.security.data.DataSecurityRegionHelper;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.security.data.GridObjectsMeta;

import java.util.Map.Entry;
import java.util.Set;

@RemoteService
public class GridObjectsMetaRebuildService 
{
	@SuppressWarnings("unchecked")
	@RemoteMethod
	public boolean rebuild(int originEnum)
	{
		GridObjectType type = GridObjectType.values()[originEnum];
		
		Region<String,GridObjectsMeta> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.GRID_OBJECTS_META.name());
		Set<Entry<String,GridObjectsMeta>> values = region.entrySet();
		for(Entry<String,GridObjectsMeta> entry : values) 
		{
			GridObjectsMeta value = entry.getValue();
			String key = entry.getKey();
			
			if(type == value.getObjectType()) 
			{
				region.put(key, value);
			}
		}
		
		return true;
	}
}
