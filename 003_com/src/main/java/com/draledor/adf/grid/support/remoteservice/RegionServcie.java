/*
 * Spring component that publishes region listings as GemFire functions, returning RegionDefine
 * objects converted from each region's RegionDefine_v3 user attribute. Both functions walk root
 * regions and collect childless roots or leaf descendants. listRegions picks its root filter by
 * the version VersionUtils reports, while listHostRegions keeps only host regions.
 */
package com.draledor.adf.grid.support.remoteservice;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.grid.data.RegionDefine;
import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.VersionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.data.gemfire.function.annotation.GemfireFunction;
import org.springframework.stereotype.Component;

@Component
public class RegionServcie {
	
	public static final String LIST_REGION_FUNCTION = "com.draledor.adf.grid.list.region";
	/**
	 * Host-listing function id derived from the base id: "com.draledor.adf.grid.list.region_HOST".
	 */
	private static final String listHostRegion = LIST_REGION_FUNCTION+"_HOST";
	/**
	 * The version is read once per call, and every root is filtered with that same value.
	 */
	@GemfireFunction(id = LIST_REGION_FUNCTION)
	public List<RegionDefine> listRegions(){
		Set<Region<?, ?>> rootRegions = getCache().rootRegions();
		List<RegionDefine> regionDefines = new ArrayList<RegionDefine>();
		String version = VersionUtils.getVersion();
		boolean skip = false;
		for (Region<?, ?> region : rootRegions) {

			// On versions VersionUtils reports as below 0.3.2, only meta and runtime roots are
			// excluded; otherwise any root that is not a normal region is excluded. skip is
			// reassigned on every iteration, so no root inherits an earlier decision.
			if (VersionUtils.below_v_0_3_2(version)) {
				skip = RegionHelper.isMetaRegion(region) || RegionHelper.isRuntimeRegion(region);
			} else {
				skip = !RegionHelper.isNormalRegion(region);
			}
			if (skip) {
				continue;
			}
			Set<Region<?, ?>> subRegions = region.subregions(true);
			if(subRegions.size() == 0){
			    RegionDefine def = getOrCreateRegionDefine(region);
			    regionDefines.add(def);
			}
			for (Region<?, ?> subr : subRegions) {
				if (subr.subregions(false).size() == 0) {
				    RegionDefine def = getOrCreateRegionDefine(subr);
					regionDefines.add(def);
				}

			}
		}
		return regionDefines;
	}
	
	/**
	 * Returns List<Object> but fills it with RegionDefine instances built the same way as in
	 * listRegions, with no version check.
	 */
	@GemfireFunction(id = listHostRegion)
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<Object> listHostRegions(){
		Set<Region<?, ?>> rootRegions = getCache().rootRegions();
		List<Object> regionDefines = new ArrayList<Object>();

		for (Region<?, ?> region : rootRegions) {

			if (!RegionHelper.isHostRegion(region)) {
				continue;
			}
			Set<Region<?, ?>> subRegions = region.subregions(true);
			if(subRegions.size() == 0){
			    RegionDefine def = getOrCreateRegionDefine(region);
			    regionDefines.add(def);
			}
			for (Region<?, ?> subr : subRegions) {
				if (subr.subregions(false).size() == 0) {
				    RegionDefine def = getOrCreateRegionDefine(subr);
					regionDefines.add(def);
				}

			}
		}
		return regionDefines;
	}
	
	/**
	 * Builds a new RegionDefine from a RegionDefine_v3 attribute, copying the temporal, Lucene,
	 * Solr and logic-key flags, the resolver columns and the full path, so changes to the result
	 * do not reach the region. Without such an attribute it returns a default RegionDefine with
	 * only the full path set.
	 */
	public static final RegionDefine getOrCreateRegionDefine(Region r){
		if(r != null && r.getUserAttribute()!=null && (r.getUserAttribute() instanceof RegionDefine_v3)){
           RegionDefine_v3 v3 = (RegionDefine_v3)r.getUserAttribute();
           RegionDefine def = new RegionDefine(v3.isEnabledTemporal(), v3.isEnabledLucene());
           def.setEnabledSolr(v3.isEnabledSolr());
		   def.setEnableLogicKey(v3.isEnableLogicKey());
           def.setFullPath(r.getFullPath());
           def.setResolverColumns(v3.getResolverColumns());
           return def;
        }else{
        	RegionDefine def = new RegionDefine();
        	def.setFullPath(r.getFullPath());
        	return def;
        }	
	}
	
	public  Cache getCache(){
		return CacheFactory.getAnyInstance();
	}
	
}
