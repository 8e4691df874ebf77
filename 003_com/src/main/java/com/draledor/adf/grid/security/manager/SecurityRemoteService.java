/*
 * Exposes grid security operations as remote methods. Group, relationship and role-permission
 * writes are handed to the injected SecurityLocalService. Sync calls pull permissions from the
 * master grid through the PermissionSyncProcessor singleton. Query calls turn stored role
 * permission records into transfer objects keyed by region path or service name. Each sync and
 * query reads the grid id from the system grid-name property, so results carry the local grid's
 * id, and queryAllGridPermission combines the grid-wide, region and remote service queries into
 * one object.
 */
package com.draledor.adf.grid.security.manager;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.manager.register.PermissionSyncProcessor;
import com.draledor.adf.grid.master.domain.RegionColumnMask;
import com.draledor.adf.grid.master.domain.RegionColumnPrivileges;
import com.draledor.adf.grid.master.domain.ValidStatus;
import com.draledor.adf.grid.master.domain.sync.GridAllPermission;
import com.draledor.adf.grid.master.domain.sync.GridPermission;
import com.draledor.adf.grid.master.domain.sync.RegionPermission;
import com.draledor.adf.grid.master.domain.sync.RemoteServicePermission;
import com.draledor.adf.grid.security.data.DataGridPermission;
import com.draledor.adf.grid.security.data.DataRolePermission;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.security.data.RemoteRolePermission;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered under the RemoteServiceName constant, with securityCheckFlag set to false.
 */
@RemoteService(value = SecurityRemoteService.RemoteServiceName, securityCheckFlag = false)
public class SecurityRemoteService {
	public static final String RemoteServiceName = "SecurityRemoteService";
	/**
	 * Does all storage and lookup of security data; every write and query in this class goes
	 * through it.
	 */
	@Autowired
    private SecurityLocalService securityLocalService;


	/**
	 * The body is empty, so a call changes nothing on this node.
	 */
	@RemoteMethod
	@Deprecated
	public void saveGridPermission(String userGroupName, boolean remove) {
	}

	/**
	 * Stores or removes the group's metadata first, then applies the same remove flag to its link
	 * with the parent group, if a parent is given.
	 */
	@RemoteMethod
	public void saveObjectGroup(String groupId, String groupName, String parentGroupId, boolean remove) {
		if(remove) {
			securityLocalService.removeObjectsMetaFromLocal(groupId, GridObjectType.GROUP);
		} else{
			securityLocalService.updateObjectsMetaFromLocal(groupId, groupName, GridObjectType.GROUP, ValidStatus.VALID);
		}
		/*
		 * group and group#group
		 */
		if(StringUtils.isNotEmpty(parentGroupId)) {
			// Child and parent keys are both built with the GROUP type, so a group's parent is
			// always another group.
			String objectKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.GROUP, groupId);
			String parentObjectKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.GROUP, parentGroupId);
			// The parent id is also passed as a one-element set, unlike the region and service
			// variants, which pass null.
			Set<String> parentGroupSet = Sets.newHashSet();
			parentGroupSet.add(parentGroupId);
			// When parentGroupId is empty this step is skipped, so a removal only drops the
			// group's metadata and leaves its relationships as they are.
			securityLocalService.updateObjectsRelationShipFromLocal(objectKey, parentObjectKey, parentGroupSet, remove);
		}
	}

	/**
	 * Links a region path to a group, creating the group on demand when adding.
	 */
	@RemoteMethod
	public void saveRegionPathGroup(String regionPath, String parentGroupId, boolean remove) {
		// The group is created only if it is absent and only when adding, so removing a link never
		// creates a group.
		if(!remove && StringUtils.isNotEmpty(parentGroupId)) {
			LogUtil.getCoreLog().debug("saveGroupFromLocalIfNotExist, region:{}, group:{}", regionPath, parentGroupId);
			securityLocalService.saveObjectsMetaFromLocalIfNotExist(parentGroupId, GridObjectType.GROUP, ValidStatus.VALID);
		}

		// The relationship is changed only when both the region path and the group id are
		// non-empty. For example, regionPath "/orders" with parentGroupId "g1" links the REGION
		// key of "/orders" to the GROUP key of "g1".
		if(StringUtils.isNotEmpty(parentGroupId) && StringUtils.isNotEmpty(regionPath)) {
			LogUtil.getCoreLog().debug("saveGroupRelationShip, region:{}, group:{}", regionPath, parentGroupId);
			String objectKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.REGION, regionPath);
			String parentObjectKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.GROUP, parentGroupId);
			securityLocalService.updateObjectsRelationShipFromLocal(objectKey, parentObjectKey, null, remove);
		}
	}

	/**
	 * Works like saveRegionPathGroup, but the child key is built with the REMOTE_SERVICE type from
	 * the service name.
	 */
	@RemoteMethod
	public void saveRemoteServiceGroup(String serviceName, String parentGroupId, boolean remove) {
		// The missing group is created only when adding and a group id is given.
		if(!remove && StringUtils.isNotEmpty(parentGroupId)) {
			LogUtil.getCoreLog().debug("saveGroupFromLocalIfNotExist, region:{}, group:{}", serviceName, parentGroupId);
			securityLocalService.saveObjectsMetaFromLocalIfNotExist(parentGroupId, GridObjectType.GROUP, ValidStatus.VALID);
		}

		// Both names must be non-empty before the relationship is added or removed.
		if(StringUtils.isNotEmpty(parentGroupId) && StringUtils.isNotEmpty(serviceName)) {
			LogUtil.getCoreLog().debug("saveGroupRelationShip, region:{}, group:{}", serviceName, parentGroupId);
			String objectKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.REMOTE_SERVICE, serviceName);
			String parentObjectKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.GROUP, parentGroupId);
			securityLocalService.updateObjectsRelationShipFromLocal(objectKey, parentObjectKey, null, remove);
		}
	}

	/*
	 * Save operation for region/role
	 */
	@RemoteMethod
	public void saveRolePathPermission(String regionPath, String userRoleName, String operationName, AuthKeyConstants.GridPermission permission, boolean remove) {
		// Passes the arguments on unchanged; the local service decides how the remove flag is
		// applied.
		securityLocalService.saveRolePathPermission(regionPath, userRoleName, operationName, permission, remove);
	}
	/**
	 * Passes the column privileges and mask straight to the local service for the given role.
	 */
	@RemoteMethod
	public void saveColumnPermission(RegionColumnPrivileges privileges,RegionColumnMask columnMask,
			String roleName, boolean remove) {
		securityLocalService.saveColumnPermission(privileges, columnMask, roleName, remove);
	}
	@RemoteMethod
	public void saveRoleGroupPermission(String groupId, String userRoleName, String operationName, AuthKeyConstants.GridPermission permission, boolean remove) {
		securityLocalService.saveRoleGroupPermission(groupId, userRoleName, operationName, permission, remove);
	}

	/**
	 * Protected and not a remote method, so remote callers cannot reach it.
	 */
	@Deprecated
	protected void clearRolePathPermission() {
		securityLocalService.clearRolePathPermission();
	}

	/**
	 * Protected and not a remote method, like clearRolePathPermission.
	 */
	@Deprecated
	protected void clearRoleGridPermission() {
		securityLocalService.clearRoleGridPermission();
	}

	@RemoteMethod
	public void saveRoleGridPermission(String userRoleName, String operationName, AuthKeyConstants.GridPermission permission, boolean remove) {
		securityLocalService.saveRoleGridPermission(userRoleName, operationName, permission, remove);
	}

	@RemoteMethod
	public void saveRoleRemoteServicePermission(String serviceName, String userRoleName, AuthKeyConstants.GridPermission permission, boolean remove) {
		securityLocalService.saveRoleRemoteServicePermission(serviceName, userRoleName, permission, remove);
	}

	/**
	 * Delegates to the local service with no filter.
	 */
	@RemoteMethod
	public void cleanAllGridPermission() {
		securityLocalService.cleanAllGridPermission();
	}

	/**
	 * Get Grid Permission from master grid
	 */
    @RemoteMethod
    public void syncGridPermission() {
        // All sync methods share this singleton processor and read the grid id from configuration
        // on each call.
        final PermissionSyncProcessor processor = PermissionSyncProcessor.getInstance();
        final String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);

        // Only the grid-wide permissions are synced here, without any region or service step.
        LogUtil.getCoreLog().debug("process grid permission from master grid. gridId={}", gridId);
        // 全局权限配置
        processor.processGridPermission(gridId);
    }

	/**
	 * Get Region Permission from master grid
	 */
    @RemoteMethod
    public void syncRegionPermission(String regionName) {
        // The grid-wide permissions are processed before the region-specific ones, the same order
        // syncRemoteServicePermission uses.
        final PermissionSyncProcessor processor = PermissionSyncProcessor.getInstance();
        final String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);

        LogUtil.getCoreLog().debug("process grid permission from master grid. gridId={}", gridId);
        // 全局权限配置
        processor.processGridPermission(gridId);

        // Runs after the grid-wide step, with the same grid id.
        LogUtil.getCoreLog().debug("process grid/region permission from master grid. gridId={}, regionName={}", gridId, regionName);
        // Region各项权限配置
        processor.processRegionPermission(gridId, regionName);
    }

    @RemoteMethod
    public void syncRemoteServicePermission(String remoteServiceName) {
        // Gets the same singleton processor and grid id as the other sync methods.
        final PermissionSyncProcessor processor = PermissionSyncProcessor.getInstance();
        final String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);

        LogUtil.getCoreLog().debug("process grid permission from master grid. gridId={}", gridId);
        // global grid permission sync
        processor.processGridPermission(gridId);

        // Runs after the grid-wide step for the named remote service.
        LogUtil.getCoreLog().debug("process grid/remoteService permission from master grid. gridId={}, regionName={}", gridId, remoteServiceName);
        // remoteService(system level remote service) permission sync
        processor.processRemoteServicePermission(gridId, remoteServiceName);
    }

    /**
     * Grid 全部权限配置的同步
     */
    @RemoteMethod
    public void syncGridAllPermission() {
        final PermissionSyncProcessor processor = PermissionSyncProcessor.getInstance();
        final String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);

        LogUtil.getCoreLog().debug("process grid all permission from master grid. gridId={}", gridId);
        // The processor does the whole sync in one call; this method adds nothing beyond the grid
        // id.
        processor.processGridAllPermission(gridId);
    }

    @RemoteMethod
    public void syncGridAllPermissionNoTrans() {
    	final PermissionSyncProcessor processor = PermissionSyncProcessor.getInstance();
        final String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);

        LogUtil.getCoreLog().debug("process grid all permission from master grid. gridId={}", gridId);
        // Same as syncGridAllPermission, but calls the processor's NoTrans variant.
        processor.processGridAllPermissionNoTrans(gridId);
    }

    /**
     * Groups the stored role permissions by region path into one RegionPermission per path.
     */
    @RemoteMethod
    public Map<String, RegionPermission> queryForRegionPermission(String regionName) {
    	final Collection<DataRolePermission> results = securityLocalService.queryForRegionPermission(regionName);
    	final String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);
        final Map<String, RegionPermission> maps = Maps.newHashMap();
        // A null or empty result from the local service gives an empty map rather than null.
        if(results!=null && !results.isEmpty()) {
        	for (DataRolePermission pdx : results) {
    			String roleName = pdx.getRole();
    			String regionPath = pdx.getRegionPath();
    			RegionPermission p = null;
    			// Records with the same path share one entry. Two records for "/orders" with roles
    			// A and B give one entry whose nodes cover both roles.
    			if(maps.containsKey(regionPath)) {
    				p = maps.get(regionPath);
    			}else {
    				// An entry is created before the role is checked, so a path whose records have
    				// no role still appears, with no nodes.
    				p = new RegionPermission();
    				p.setGridId(gridId);
    				p.setRegionPath(regionPath);
    				maps.put(regionPath, p);
    			}
    			// One node is added for each operation string of a record that has a role.
    			if(StringUtils.isNotEmpty(roleName) && p!=null && pdx.getOperations()!=null) {
    				for (String operation : pdx.getOperations()) {
    					RegionPermission.PermissionNode node = new RegionPermission.PermissionNode();
            			node.setRole(roleName);
    					// Enum.valueOf throws IllegalArgumentException for a string that is not a
    					// constant name, which ends the whole query.
    					node.setOperation(AuthKeyConstants.Operations.valueOf(operation));
    					p.addPermissionNode(node);
    				}
    			}
			}
        }
        return maps;
    }
    /**
     * Builds the same kind of map as queryForRegionPermission, but keyed by service name.
     */
    @RemoteMethod
    public Map<String, RemoteServicePermission> queryForRemoteServicePermission(String serviceName) {
    	final Collection<RemoteRolePermission> results = securityLocalService.queryForRemoteServicePermission(serviceName);
    	final String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);
        final Map<String, RemoteServicePermission> maps = Maps.newHashMap();
        if(results!=null && !results.isEmpty()) {
        	for (RemoteRolePermission pdx : results) {
    			String roleName = pdx.getRole();
    			String remoteServiceName = pdx.getServiceName();
    			RemoteServicePermission p = null;
    			// Records for the same service name reuse one RemoteServicePermission.
    			if(maps.containsKey(remoteServiceName)) {
    				p = maps.get(remoteServiceName);
    			}else {
    				p = new RemoteServicePermission();
    				p.setGridId(gridId);
    				p.setServiceName(remoteServiceName);
    				maps.put(remoteServiceName, p);
    			}
    			// Each record with a role adds exactly one node with no operation, so a role
    			// listed twice for a service gives two equal nodes.
    			if(StringUtils.isNotEmpty(roleName) && p!=null) {
    					RemoteServicePermission.PermissionNode node = new RemoteServicePermission.PermissionNode();
            			node.setRole(roleName);
    					p.addPermissionNode(node);
    			}
			}
        }
        return maps;
    }

    /**
     * Combines the grid-wide, remote service and region permissions of this grid into one object.
     */
    @RemoteMethod
    public GridAllPermission queryAllGridPermission() {
    	final String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);
    	final GridPermission p = queryForGridPermission();
    	// Null is passed as the name to both queries; how null is handled is up to the local
    	// service.
    	final Map<String, RemoteServicePermission> rsvPermissions = queryForRemoteServicePermission(null);
    	final Map<String, RegionPermission> regionPermissions = queryForRegionPermission(null);
        final GridAllPermission permission = new GridAllPermission();

        permission.setGridId(gridId);
        permission.setGridPermission(p);
        permission.setRegionPermissions(regionPermissions);
        permission.setRemoteServicePermissions(rsvPermissions);
        return permission;
    }

    /**
     * Turns the grid-wide permission records into one GridPermission for this grid.
     */
    private GridPermission queryForGridPermission(){
    	final Collection<DataGridPermission> dataGridPermissions = securityLocalService.queryForGridPermission();
    	final String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);
        final GridPermission p = new GridPermission();
        p.setGridId(gridId);
        // With no records the result still carries the grid id, but has no nodes.
        if(dataGridPermissions!=null && !dataGridPermissions.isEmpty()) {
            for (DataGridPermission pdx : dataGridPermissions) {
                String roleName = pdx.getRole();
                // A record without a role adds nothing, even if it lists operations.
                if(StringUtils.isNotEmpty(roleName)) {
                	Set<String> operations = pdx.getOperations();
                	if(operations!=null) {
                		for (String operation : operations) {
                			GridPermission.PermissionNode node = new GridPermission.PermissionNode();
                			node.setRole(roleName);
                			// Every node from one record carries that record's permission value,
                			// one node per operation.
                			node.setPermission(pdx.getPermission());
                			node.setOperation(AuthKeyConstants.Operations.valueOf(operation));
                			p.addPermissionNode(node);
                		}
                	}
                }
            }
        }
        return p;
    }


    /**
     * Returns the result of the shared PermissionSyncAttempt for the given object name and type.
     */
    @RemoteMethod
    public boolean attemptPermissionSync(String objName, GridObjectType objType) {
        // The callback's enabled method always returns true, so this call never reports the
        // attempt as disabled.
        return PermissionSyncAttempt.getAttempt().trying(objName, objType, new AttemptCallback() {

            @Override
            public boolean enabled() {
                return true;
            }
        });
    }

}
