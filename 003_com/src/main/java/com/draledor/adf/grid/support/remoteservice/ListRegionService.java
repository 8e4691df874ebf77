/*
 * Remote service that lists region definitions from the local cache, one list for normal regions
 * and one for host regions. Both walks start at root regions, include a root only when it has no
 * subregions, and otherwise include only its leaf descendants. Each entry is the region's
 * RegionDefine_v3 user attribute, or a new one when the attribute is missing, with its full path
 * set.
 */
package com.draledor.adf.grid.support.remoteservice;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.manager.RegionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RemoteService(value = ListRegionService.ID, securityCheckFlag = false)
public class ListRegionService {
	
	public static final String ID = "adf.system.listRegion";
	
	/**
	 * Resolves the cache on each call instead of holding a reference.
	 */
	public  Cache getCache(){
		return CacheFactory.getAnyInstance();
	}
	
	/**
	 * Returns definitions for leaf regions under the roots that RegionHelper.isNormalRegion
	 * accepts.
	 */
	@RemoteMethod
	public List<RegionDefine_v3> listNormalRegions(){
		Set<Region<?, ?>> rootRegions = getCache().rootRegions();
		List<RegionDefine_v3> regionDefines = new ArrayList<RegionDefine_v3>();

		for (Region<?, ?> region : rootRegions) {

            if (!RegionHelper.isNormalRegion(region)) {
                continue;
            }
            // subregions(true) gives all descendants; a root with none is itself listed as the
            // single leaf.
            Set<Region<?, ?>> subRegions = region.subregions(true);
            if (subRegions.size() == 0) {
                RegionDefine_v3 def = getOrCreateRegionDefine(region);
                regionDefines.add(def);
            }
            for (Region<?, ?> subr : subRegions) {
                // Leaf test: a descendant with no direct children, so only the deepest regions of
                // each branch are listed.
                if (subr.subregions(false).size() == 0) {
                    RegionDefine_v3 def = getOrCreateRegionDefine(subr);
                    regionDefines.add(def);
                }

            }
        }
		return regionDefines;
	}
	
	/**
	 * Same walk as listNormalRegions, filtered by RegionHelper.isHostRegion instead.
	 */
	@RemoteMethod
	public List<RegionDefine_v3> listHostRegions(){
		Set<Region<?, ?>> rootRegions = getCache().rootRegions();
		List<RegionDefine_v3> regionDefines = new ArrayList<RegionDefine_v3>();

		for (Region<?, ?> region : rootRegions) {

            if (!RegionHelper.isHostRegion(region)) {
                continue;
            }
            Set<Region<?, ?>> subRegions = region.subregions(true);
            if (subRegions.size() == 0) {
                RegionDefine_v3 def = getOrCreateRegionDefine(region);
                regionDefines.add(def);
            }
            for (Region<?, ?> subr : subRegions) {
                if (subr.subregions(false).size() == 0) {
                    RegionDefine_v3 def = getOrCreateRegionDefine(subr);
                    regionDefines.add(def);
                }

            }
        }
		return regionDefines;
	}
	
 /**
  * Returns the region's own RegionDefine_v3 object, not a copy, so setting the full path writes
  * into the region's user attribute. Any other or absent attribute gives a fresh definition
  * carrying only the path.
  */
 public static final RegionDefine_v3 getOrCreateRegionDefine(Region r){
		RegionDefine_v3 def = null;
		if(r != null && r.getUserAttribute()!=null && (r.getUserAttribute() instanceof RegionDefine_v3)){
		    def = (RegionDefine_v3)r.getUserAttribute();
		    def.setFullPath(r.getFullPath());
		}else{
			def = new RegionDefine_v3();
			def.setFullPath(r.getFullPath());
		}
		return def;
	}

}
