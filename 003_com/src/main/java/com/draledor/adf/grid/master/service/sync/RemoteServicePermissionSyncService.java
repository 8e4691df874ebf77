/*
 * Reads remote-service privilege records for a grid from the host's remote-service-privileges
 * region and turns them into RemoteServicePermission objects keyed by service name.
 * getRemoteServicePermissionFromMaster builds one permission for a named service.
 * getRemoteServicePermissionsFromMaster queries the whole grid and groups the records by each
 * record's service name. Both go through queryForList and resolve role ids with getUserRole.
 * Unlike the region and grid services, the nodes here carry role and permission but no operation.
 */
package com.draledor.adf.grid.master.service.sync;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.google.common.collect.Maps;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.master.domain.RemoteServicePrivileges;
import com.draledor.adf.grid.master.domain.UserRoles;
import com.draledor.adf.grid.master.domain.sync.RemoteServicePermission;
import com.draledor.adf.grid.master.federal.FederalHostRegionHelper;
import com.draledor.adf.grid.master.service.AbstractHostService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class RemoteServicePermissionSyncService extends AbstractHostService {
    public RemoteServicePermission getRemoteServicePermissionFromMaster(String gridId, String serviceName) {
        // Null means the query failed and was logged; the permission is then returned with grid id
        // and service name but no nodes.
        List<RemoteServicePrivileges> results = queryForList(gridId, serviceName);
        RemoteServicePermission p = new RemoteServicePermission();
        p.setGridId(gridId);
        p.setServiceName(serviceName);
        if (results != null && !results.isEmpty()) {
            for (RemoteServicePrivileges pdx : results) {
                RemoteServicePermission.PermissionNode node = new RemoteServicePermission.PermissionNode();

                String roleId = pdx.getRoleId();
                String roleName = null;
                if (StringUtils.isNotEmpty(roleId)) {
                    UserRoles r = getUserRole(roleId);
                    roleName = r != null ? r.getRoleName() : null;
                }

                // Records with an empty role id, or whose role has no name, add no node; the
                // record's operation is never copied.
                if (StringUtils.isNotEmpty(roleName)) {
                    node.setRole(roleName);
                    node.setPermission(pdx.getPermission());
                    p.addPermissionNode(node);
                }
            }
        }

        return p;
    }

    /**
     * A null service filter returns every service of the grid, grouped by service name.
     */
    public Map<String, RemoteServicePermission> getRemoteServicePermissionsFromMaster(String gridId) {
        List<RemoteServicePrivileges> results = queryForList(gridId, null);
        Map<String, RemoteServicePermission> servicePermissionMap = Maps.newHashMap();
        RemoteServicePermission p = null;
        if (results != null && !results.isEmpty()) {
            for (RemoteServicePrivileges pdx : results) {
                String serviceName = pdx.getServiceName();

                // The entry for a service is created before its role is checked, so a service
                // whose records all fail role resolution still appears in the map, with no nodes.
                if (servicePermissionMap.containsKey(serviceName)) {
                    p = servicePermissionMap.get(serviceName);
                } else {
                    p = new RemoteServicePermission();
                    p.setGridId(gridId);
                    p.setServiceName(serviceName);
                    servicePermissionMap.put(serviceName, p);
                }

                RemoteServicePermission.PermissionNode node = new RemoteServicePermission.PermissionNode();

                String roleId = pdx.getRoleId();
                String roleName = null;
                if (StringUtils.isNotEmpty(roleId)) {
                    UserRoles r = getUserRole(roleId);
                    roleName = r != null ? r.getRoleName() : null;
                }

                if (StringUtils.isNotEmpty(roleName)) {
                    node.setRole(roleName);
                    node.setPermission(pdx.getPermission());
                    p.addPermissionNode(node);
                }
            }
        }

        return servicePermissionMap;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<RemoteServicePrivileges> queryForList(String gridId, String serviceName) {
        String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.REMOTE_SERVICE_PRIVILEGES.name();
        Region region = super.getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionManagerPath));
        SelectResults<RemoteServicePrivileges> privileges = null;
        try {
            // single quotes are doubled so the values stay inside the OQL string literals
            StringBuilder sb = new StringBuilder();
            sb.append("gridId = '" + StringUtils.replace(gridId, "'", "''") + "' ");
            // An empty or null service name leaves out the service filter, which is how the map
            // method fetches all services of the grid.
            if (StringUtils.isNotEmpty(serviceName)) {
                sb.append(" and serviceName='" + StringUtils.replace(serviceName, "'", "''") + "'");
            }
            // Example: grid id g1 and service name billing give the predicate gridId = 'g1'  and
            // serviceName='billing', evaluated by Region.query against this region's values.
            privileges = region.query(sb.toString());
        } catch (FunctionDomainException | TypeMismatchException | NameResolutionException | QueryInvocationTargetException e) {
            log.error("", e);
        }
        // Null goes back only when the query threw; a predicate matching nothing gives an empty
        // list.
        if (privileges != null) {
            return privileges.asList();
        }

        return null;
    }
}
