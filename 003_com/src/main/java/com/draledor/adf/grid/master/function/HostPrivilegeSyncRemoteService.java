/*
 * Lets a grid fetch its permission data from the master through remote methods under the name
 * HostPrivilegeSyncRemoteService. Each method hands the grid id to one of four permission sync
 * services, plus a region path, service name or group id where one is given, and returns that
 * service's answer unchanged. syncGridAllDataRolePermission gathers all four kinds for one grid
 * into a single GridAllPermission.
 */
package com.draledor.adf.grid.master.function;

import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.master.domain.sync.GridAllPermission;
import com.draledor.adf.grid.master.domain.sync.GridPermission;
import com.draledor.adf.grid.master.domain.sync.GroupPermission;
import com.draledor.adf.grid.master.domain.sync.RegionPermission;
import com.draledor.adf.grid.master.domain.sync.RemoteServicePermission;
import com.draledor.adf.grid.master.service.sync.GridPermissionSyncService;
import com.draledor.adf.grid.master.service.sync.GroupPermissionSyncService;
import com.draledor.adf.grid.master.service.sync.RegionPermissionSyncService;
import com.draledor.adf.grid.master.service.sync.RemoteServicePermissionSyncService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@RemoteService(value = "HostPrivilegeSyncRemoteService", securityCheckFlag = false)
public class HostPrivilegeSyncRemoteService {
	
	@Autowired
    private GridPermissionSyncService gridPermissionSyncService;
	@Autowired
    private RegionPermissionSyncService regionPermissionSyncService;
	@Autowired
    private RemoteServicePermissionSyncService remoteServicePermissionSyncService;
	@Autowired
	private GroupPermissionSyncService groupPermissionSyncService;
	
	public static final String RemoteServiceName = "HostPrivilegeSyncRemoteService";
	
	@RemoteMethod
	public RegionPermission syncRegionPathDataRolePermission(
			String gridId,
			String regionPath) {
		
		// Returns whatever the region sync service finds for this grid and path, with no null
		// check here.
		RegionPermission p = regionPermissionSyncService.getRegionPermissionFromMaster(gridId, regionPath);
		return p;
	}

	@RemoteMethod
	public RemoteServicePermission syncRemoteServiceDataRolePermission(
			String gridId,
			String serviceName) {
		RemoteServicePermission p = remoteServicePermissionSyncService.getRemoteServicePermissionFromMaster(gridId, serviceName);
		return p;
	}
	
	@RemoteMethod
	public GridPermission syncGridDataRolePermission(String gridId) {
		GridPermission p = gridPermissionSyncService.getGridPermissionFromMaster(gridId);
		return p;
	}
	
	@RemoteMethod
	public Map<String, GroupPermission> syncGroupDataRolePermission(String gridId, String groupId){
		Map<String, GroupPermission> p = groupPermissionSyncService.getGroupPermissionFromMaster(gridId, groupId);
		return p;
	}
	
	@RemoteMethod
	public GridAllPermission syncGridAllDataRolePermission(String gridId) {
		// The four reads are separate calls made one after another, and each result is set on the
		// bundle as returned, including any null.
		GridPermission p = gridPermissionSyncService.getGridPermissionFromMaster(gridId);
		Map<String, RemoteServicePermission> rsvPermissions = remoteServicePermissionSyncService.getRemoteServicePermissionsFromMaster(gridId);
		Map<String, RegionPermission> regionPermissions = regionPermissionSyncService.getRegionPermissionsFromMaster(gridId);
		Map<String, GroupPermission> groupPermissions = groupPermissionSyncService.getGroupPermissionFromMaster(gridId);
		
		// The bundle records the requested grid id alongside the grid, region, remote service and
		// group permissions.
		GridAllPermission permission = new GridAllPermission();
		permission.setGridId(gridId);
		permission.setGridPermission(p);
		permission.setRegionPermissions(regionPermissions);
		permission.setRemoteServicePermissions(rsvPermissions);
		permission.setGroupPermissions(groupPermissions);
		return permission;
	}
}
