/*
 * Manages region path records in the REGIONS host region; each record ties a region path to the
 * grid that serves it, along with status, validity and sources. Registration looks up valid
 * records with the same path and refuses the path when another grid holds it active. It marks
 * inactive holders invalid, then stores the new record as active through updateRegionPath. Removal
 * also deletes the matching entries from the REGION_PRIVILEGES region, and a grid going offline
 * turns all its records inactive. Lookups go either by the key a record generates or by OQL
 * queries on the region.
 */
package com.draledor.adf.grid.master.service;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.google.common.collect.Lists;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.master.domain.ActiveStatus;
import com.draledor.adf.grid.master.domain.RegionPath;
import com.draledor.adf.grid.master.domain.ValidStatus;
import com.draledor.adf.grid.master.federal.FederalHostRegionHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class RegionPathService extends AbstractHostService {

	/**
	 * Writes data under its generated key with the given status. When the grid id or region path
	 * is empty nothing is stored, yet SUCCESS is still returned.
	 */
	public ResultCode updateRegionPath(RegionPath data, ActiveStatus status) {

		String regionPath = data.getRegionPath();
		String gridId = data.getGridId();
		String sources = data.getSources();
		if( StringUtils.isNotEmpty(gridId) && StringUtils.isNotEmpty(regionPath)){
			
			String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.REGIONS.name();
			Region<String, RegionPath> region = getHostRegion(
					GridPathNameUtil.formatPathWithoutPrefix(regionManagerPath));
			
			String identityKey = data.genarateKey() ;
			RegionPath oldRegionPath = region.get(identityKey);
			
			if (oldRegionPath != null  && data == null ) {
				oldRegionPath.setStatus(status);
				oldRegionPath.setRegionPath(regionPath);
				oldRegionPath.setGridId(gridId);
				oldRegionPath.setSources(sources);
				
				region.put(identityKey, oldRegionPath);
			}else{
				data.setGridId(gridId);
				data.setRegionPath(regionPath);
				data.setStatus(status);
				data.setSources(sources);

				region.put(identityKey, data);
			}
		}

		return ResultCode.SUCCESS;
	}

	/**
	 * Example: if grid g1 holds path /p active and g2 registers /p, the loop counts one conflict
	 * and REPEAT_PATH_EXCPTION is returned without storing; if g1 registers again, its own record
	 * is not counted and registration proceeds.
	 */
	public ResultCode registerRegionPath(RegionPath data) {

		String path = data.getRegionPath();
		String gridId = data.getGridId();

		List<RegionPath> regionPaths = listRegionPathByPath(path, ValidStatus.VALID);
		 ResultCode result = ResultCode.SUCCESS  ;
		
		int repeatSize = 0 ;

		if (regionPaths != null) {
			for (RegionPath regionPath : regionPaths) {
				// The incoming gridId must be non-null here, since equals is called on it.
				boolean isSelfGrid = gridId.equals(regionPath.getGridId());
				
				if (regionPath.getStatus() == ActiveStatus.ACTIVE && !isSelfGrid ) {
		
					repeatSize++;
					continue;
				}
				
				// Inactive holders are marked invalid before the conflict check returns, so this
				// happens even when the registration is refused.
				if (regionPath.getStatus() == ActiveStatus.INACTIVE) { //mark the inactive record as invalid
					result = this.switchRegionPath(regionPath, ValidStatus.INVALID);
				}
			}
		}
		
		if(repeatSize >0){
			return ResultCode.REPEAT_PATH_EXCPTION;
		}
		
		// Sources already stored for this record carry over onto the new one, replacing whatever
		// the caller set.
		RegionPath storedRegionPath = this.getRegionPath(data);
		
		if(storedRegionPath != null){
			data.setSources(storedRegionPath.getSources());
		}
		
		this.updateRegionPath(data, ActiveStatus.ACTIVE);
		return result;
	}

	/**
	 * Returns true whether or not a record existed for the key.
	 */
	public boolean removeRegionPath(String identityKey) {
		
		String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.REGIONS.name();
		Region<String, RegionPath> region = getHostRegion(
				GridPathNameUtil.formatPathWithoutPrefix(regionManagerPath));
		
		RegionPath rp = region.get(identityKey);
		
		if(rp != null){
			// Privileges are removed while the record is still at hand, since its grid id and path
			// select which privileges go.
			this.remoteRegionPrivileges(rp);
			region.remove(identityKey);
		}
		
		return true;
	}

	private void remoteRegionPrivileges(RegionPath data){
		
		String gridId = data.getGridId() ;
		String regionPath = data.getRegionPath() ;
		
		StringBuilder sb = new StringBuilder();
		// With either value empty no condition is built, and no privileges are removed.
		if(StringUtils.isNotEmpty(gridId) && StringUtils.isNotEmpty(regionPath)){
			
			// quotes are doubled to keep the values inside the OQL literals
			sb.append("gridId= '"+StringUtils.replace(gridId, "'", "''")+"' and regionPath='"+StringUtils.replace(regionPath, "'", "''")+"'");
		}
		
		String privilegPath = FederalHostRegionHelper.REGION_NAMES.REGION_PRIVILEGES.name();
		if(sb.length() > 0)
			this.removeAllFromRegion(privilegPath, sb.toString());
	}
	
	private ResultCode switchRegionPath(RegionPath data, ValidStatus valid) {

		String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.REGIONS.name();
		Region<String, RegionPath> region = getHostRegion(
				GridPathNameUtil.formatPathWithoutPrefix(regionManagerPath));

		String identityKey = data.genarateKey();

		if (region.containsKey(identityKey)) {
			RegionPath rp = region.get(identityKey);
			rp.setValid(ValidStatus.INVALID);
			region.put(identityKey, rp);
		}

		return ResultCode.SUCCESS;
	}

	public RegionPath getRegionPath(RegionPath regionPath) {

		String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.REGIONS.name();
		Region<String, RegionPath> region = getHostRegion(
				GridPathNameUtil.formatPathWithoutPrefix(regionManagerPath));

		String identityKey = regionPath.genarateKey();
		   String path = regionPath.getRegionPath();
		   
       // The key lookup takes priority; the path query is used only when no key is generated, and
       // then the first valid record found is returned.
       if(identityKey != null ){
    	   return region.get(identityKey);
       }else if(path != null ){
			List<RegionPath> regionPaths = listRegionPathByPath(path, ValidStatus.VALID);
			if( regionPaths != null && regionPaths.isEmpty() == false ){
				return regionPaths.get(0);
		   }
	   }
       
		return null;
	}

	/**
	 * Returns null when path is null; otherwise returns the records whose path matches, narrowed
	 * to valid ones whenever valid is non-null.
	 */
	protected List<RegionPath> listRegionPathByPath(String path, ValidStatus valid) {

		String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.REGIONS.name();
		Region<String, RegionPath> region = getHostRegion(
				GridPathNameUtil.formatPathWithoutPrefix(regionManagerPath));

		if (path != null) {

			SelectResults<RegionPath> regionPaths = null;

			try {
				StringBuilder sb = new StringBuilder("regionPath = '" + StringUtils.replace(path, "'", "''") + "'");
				if (valid != null) {
					sb.append(" and valid.name='" + ValidStatus.VALID.name() + "'");
				}
				regionPaths = region.query(sb.toString());
			} catch (FunctionDomainException | TypeMismatchException | NameResolutionException
					| QueryInvocationTargetException e) {
				log.error("", e);
			}

			return regionPaths.asList();
		}

		return null;
	}
	
	
	 /**
	  * Returns an empty list when nothing matches or the query fails, so callers need no null
	  * check.
	  */
	 public List<RegionPath> listRegionPathByGridId(String gridId) {
		 
         String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.REGIONS.name();
         Region region = getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionManagerPath));
         
         List<RegionPath> results = Lists.newArrayList();
         SelectResults<RegionPath> regionPaths = null;
         
         try {
                regionPaths = region.query("gridId = '"+StringUtils.replace(gridId, "'", "''")+"'");
         } catch (FunctionDomainException | TypeMismatchException | NameResolutionException | QueryInvocationTargetException e) {
                log.error("", e);
         }

         if( regionPaths != null  && regionPaths.isEmpty() == false )
         for( RegionPath pdx : regionPaths ){
                results.add(pdx);
         }

         return results;
     }

	/**
	 * Marks every record of the grid inactive in place, leaving validity untouched, and returns
	 * true.
	 */
	public boolean gridRegionsOffLine(String gridId) {

		String regionName = FederalHostRegionHelper.REGION_NAMES.REGIONS.name();
		Region<String, RegionPath> region = getHostRegion(
				GridPathNameUtil.formatPathWithoutPrefix(regionName));

		List<String> regionKeys = this.getKeysAllFromRegion(regionName, "gridId = '" + StringUtils.replace(gridId, "'", "''") + "'");
		
		if( regionKeys != null ){
			for( String regionKey : regionKeys ){
				RegionPath rp =  region.get( regionKey);
				rp.setStatus(ActiveStatus.INACTIVE);
				region.put( regionKey , rp ) ;
			}
		}
		return true ;
	}
}
