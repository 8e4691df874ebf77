/*
 * Exposes three column-permission lookups as remote methods that run on the server. Each passes
 * its arguments unchanged to RegionColumnService and returns that service's result, so any change
 * in behavior belongs in that service.
 */
package com.draledor.adf.grid.security.manager;

import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.master.service.RegionColumnService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@RemoteService(value = "IColumnPrivilegeService", securityCheckFlag=false)
public class ColumnPrivilegeServiceImpl {

	/**
	 * The only dependency; nothing is computed or filtered in this class itself.
	 */
	@Autowired
	private RegionColumnService columnSrv;
	
	@RemoteMethod(type=RemoteMethod.InvokeTypes.ON_SERVER)
	public Map<String, Map<String, String>> getRegionPermissionMap(@Path String path, Set<String> userRoles){
		return columnSrv.getRegionPermissionMap(path, userRoles);
	}
	
	@RemoteMethod(type=RemoteMethod.InvokeTypes.ON_SERVER)
	public Set<String> filterViewRawPaths(String userId, Set<String> userRoles, Set<String> pathSet, String viewPath) {
		return columnSrv.filterViewRawPaths(userId, userRoles, pathSet, viewPath);
	}
	
	/**
	 * Takes and returns HashMap rather than Map, so callers must supply that concrete type.
	 */
	@RemoteMethod(type=RemoteMethod.InvokeTypes.ON_SERVER)
	public HashMap<String, Map<String, String>> filterViewColumns(String userId, Set<String> userRoles, HashMap<String, Set<String>> columnSet, String viewPath) {
		return columnSrv.filterViewColumns(userId, userRoles, columnSet, viewPath);
	}

}
