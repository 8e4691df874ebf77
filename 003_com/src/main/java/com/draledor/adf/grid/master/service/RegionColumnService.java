/*
 * Computes, for a user's roles, which columns of a region path carry masking settings, and decides
 * which region paths or view columns a non-manager user may reach. Role filtering keeps only roles
 * that pass a read-access decision on the path. getRegionPermissionMap then reads each role's
 * column permissions from the security service and merges them into one column-to-mask map. The
 * view filters ask the view privilege service for the paths the roles can reach and compare the
 * raw paths against that set. Users holding any manager role skip these checks and get an empty
 * result.
 */
package com.draledor.adf.grid.master.service;

import com.google.common.collect.Sets;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.security.data.DataColumnPermission;
import com.draledor.adf.grid.security.decide.AccessDecideFactory;
import com.draledor.adf.grid.security.decide.GridRegionPathAccessDecide;
import com.draledor.adf.grid.security.manager.SecurityLocalService;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RegionColumnService extends AbstractHostService {
	
	/**
	 * Source of per-role data column permissions, queried once per role in each of the three
	 * passes of getRegionPermissionMap.
	 */
	@Autowired
	private SecurityLocalService secLocalSrv;
	/**
	 * Supplies the region paths available to a role set, used by both view filters.
	 */
	@Autowired
	private ViewPrivilegeService viewPriviSrv ;
	
	/**
	 * Maps each column name to its MASK_TYPE, MASK_LENGTH, STAR_LENGHT and MASK_NAME settings; an
	 * empty map means no column masking applies for these roles on the path.
	 */
	public Map<String, Map<String, String>> getRegionPermissionMap(String path, Set<String> userRoles) {

		Map<String, Map<String, String>> rtnMap = new HashMap<String, Map<String, String>>();//rtnMap = columnName -> mask settings

		AuthKeyConstants.GridPermission permission = AuthKeyConstants.GridPermission.ALLOW;
		AuthKeyConstants.Operations operation = AuthKeyConstants.Operations.OPERATION_M;

		// Manager role names are removed from the caller's own set, so the set passed in is
		// changed; the remaining roles still go through the per-role checks below.
		if ( SecUtils.hasAnyManagerRole(userRoles) ){
			if(userRoles.contains("_SU_ADMIN_"))
				userRoles.remove("_SU_ADMIN_");
			
			if(userRoles.contains("_GD_MANAGER_"))
				userRoles.remove("_GD_MANAGER_");
			
			if(userRoles.contains("_M_REGISTER_"))
				userRoles.remove("_M_REGISTER_");
		}

		// A sorted set fixes the role order, and so which role wins a column in the merge passes,
		// on every call.
		Set<String> foundRoleSet = Sets.newTreeSet();
		
		if(userRoles != null)
			foundRoleSet.addAll( filterUserRole(path , userRoles ));

		// a role without any column permission on the path ends the lookup with an empty map
		for (String role : foundRoleSet) {
			// _ANY_ONE_ is exempt from this empty-list check, but its permissions still take part
			// in the merge passes.
			if ("_ANY_ONE_".equals(role))
				continue;

			List<DataColumnPermission> columnList = secLocalSrv.listDataColumnPermissionByKeys( role, path, permission, operation );
			// Only a list that is present and empty ends the lookup; a null list does not.
			if (columnList != null && columnList.size() == 0){
				return rtnMap;
			}
		}
	
		// masks other than "all" take precedence over "all"
		for (String role : foundRoleSet) {
			
			List<DataColumnPermission> columnList = secLocalSrv.listDataColumnPermissionByKeys( role, path, permission, operation );
			for ( DataColumnPermission colPermission : columnList) {
				if( !"all".equals(colPermission.getMaskType()) ){
					// The first role in sorted order to name a column fixes its settings, and
					// later roles cannot overwrite them.
					if (rtnMap.get(colPermission.getColumnName()) == null) {
						Map<String, String> maskMap = new HashMap<String,String>();
						maskMap.put("MASK_TYPE", colPermission.getMaskType());
						maskMap.put("MASK_LENGTH", colPermission.getMaskLength());
						maskMap.put("STAR_LENGHT", colPermission.getStarLength());
						maskMap.put("MASK_NAME", colPermission.getMaskName());
						rtnMap.put(colPermission.getColumnName(), maskMap);
					}
				}
			}
		}
		
		for (String role : foundRoleSet) {
			
			List<DataColumnPermission> columnList = secLocalSrv.listDataColumnPermissionByKeys( role, path, permission, operation );
			for ( DataColumnPermission colPermission : columnList) {
				// Example: if role A gives column c the mask "all" and role B gives c a different
				// mask, the earlier pass already stored B's entry, so this pass leaves c
				// unchanged.
				if( "all".equals(colPermission.getMaskType()) ){
					if (rtnMap.get(colPermission.getColumnName()) == null) {
						Map<String, String> maskMap = new HashMap<String,String>();
						maskMap.put("MASK_TYPE", colPermission.getMaskType());
						maskMap.put("MASK_LENGTH", colPermission.getMaskLength());
						maskMap.put("STAR_LENGHT", colPermission.getStarLength());
						maskMap.put("MASK_NAME", colPermission.getMaskName());
						rtnMap.put(colPermission.getColumnName(), maskMap);
				       }
				   }
			}
		}
		
		return rtnMap;
	}
	
	/**
	 * Keeps _ANY_ONE_ and every role that has read access to the region.
	 */
	private Set<String> filterUserRole( String regionName , Set<String> userRoles ) {

		Set<String> rtnSet = Sets.newHashSet();
		
		if(userRoles != null )
		for (String userRole : userRoles) {
			if ("_ANY_ONE_".equals(userRole)) {
				rtnSet.add(userRole);
				continue;
			}

			// Each role is checked on its own, so a kept role has read access without help from
			// the user's other roles.
			if (this.checkRegionAccess(regionName, userRole)) {
				rtnSet.add(userRole);
			}
		}
		return rtnSet;
	}
	
	private boolean checkRegionAccess(String regionName, String userRole) {

		Set<String> roles = Sets.newHashSet();
		roles.add(userRole);
		GridRegionPathAccessDecide accessDecide = AccessDecideFactory.getAccessDecide(GridRegionPathAccessDecide.class);
		
		if (accessDecide.decide(roles, regionName, AuthKeyConstants.Operations.OPERATION_R,null)) {
			return true;
		}
		return false;
	}
	
	
    /**
     * Returns the subset of rawPathSet that the user's roles can reach. A manager user gets an
     * empty set without any check, and a null rawPathSet or a null set of available paths also
     * gives an empty set.
     */
    public Set<String> filterViewRawPaths( String userId , Set<String> userRoles  , Set<String> rawPathSet , String viewPath ){
    	
    	Set<String> rtnPathSet = Sets.newHashSet();
    	
    	LogUtil.getCoreLog().info("filterViewRawPaths viewPath: {} rawPathSet is {} ", viewPath , rawPathSet  );
    	
    	if( userRoles != null && SecUtils.hasAnyManagerRole( userRoles ) ){
    		LogUtil.getCoreLog().info("filterViewRawPaths user {} roleset is {} ,no check !",userId, userRoles );
    		return rtnPathSet ;
    	}
    	
    	LogUtil.getCoreLog().info("filterViewRawPaths user {} roleset is {} ", userId, userRoles );
    	Set<String> userPathSet = viewPriviSrv.getAvailableRegionPathsByUserRoles(userRoles);
    	LogUtil.getCoreLog().info("filterViewRawPaths user {} getAvailableRegionPathsByUserRoles is {} ",userId, userPathSet );
    	
    	if(userPathSet != null && rawPathSet != null)
	    	for ( String  rawPath : rawPathSet ) {
	    		if( userPathSet.contains(rawPath)){
	    			rtnPathSet.add(rawPath);
	    		}
			}
    	
    	LogUtil.getCoreLog().info("{} filterViewRawPaths rawPathSet is {} ", viewPath , rtnPathSet  );
    	
    	return rtnPathSet;
    }
    
    /**
     * Returns every path in rawPathColMap that is not among the paths available to the user's
     * roles, with each of its raw columns mapped to the name of OPERATION_M; reachable paths are
     * left out. Manager users get an empty map.
     */
    public HashMap<String,Map<String, String>> filterViewColumns( String userId , Set<String> userRoles, HashMap<String,Set<String>> rawPathColMap , String viewPath ){
    	
    	HashMap<String, Map<String, String>> rtnMap = new  HashMap<String, Map<String, String>>();
    	
    	if( userRoles != null && SecUtils.hasAnyManagerRole( userRoles ) ){
    		LogUtil.getCoreLog().info("filterViewColumns user {} roleset is {} ,no check !",userId, userRoles );
    		return rtnMap ;
    	}
    	
    	Set<String> userPathSet = viewPriviSrv.getAvailableRegionPathsByUserRoles(userRoles);
    	LogUtil.getCoreLog().info("filterViewColumns user {} getAvailableRegionPathsByUserRoles is {} ",userId, userPathSet );
    	
    	if(  rawPathColMap != null  ){
	    	for ( String  userPath : rawPathColMap.keySet()  ) {
	    		
	    		// Example: with available paths {p1} and input {p1:[a], p2:[b,c]}, only p2 is
	    		// added, as {b: OPERATION_M, c: OPERATION_M}.
	    		if( !userPathSet.contains(userPath)){
	    			
	    			Map<String,String> colmap = new HashMap<String,String>();
	    			Set<String> rawColSet = rawPathColMap.get(userPath);
	    			for(String rawCol : rawColSet){
	    				colmap.put(rawCol, AuthKeyConstants.Operations.OPERATION_M.name());
	    			}
	    			
	    			rtnMap.put(userPath, colmap);
	    		}
			}
    	}
    	return rtnMap;
    }
    
    
}
