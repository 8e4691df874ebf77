/*
 * Reads region privilege records for a grid from the host's region-privileges region and turns
 * them into RegionPermission objects with role names in place of role ids.
 * getRegionPermissionFromMaster returns one permission for a given region path.
 * getRegionPermissionsFromMaster fetches every region of the grid and groups the records into one
 * permission per region path. Both fetch through queryForList and resolve roles with getUserRole.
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
import com.draledor.adf.grid.master.domain.RegionPrivileges;
import com.draledor.adf.grid.master.domain.UserRoles;
import com.draledor.adf.grid.master.domain.sync.RegionPermission;
import com.draledor.adf.grid.master.federal.FederalHostRegionHelper;
import com.draledor.adf.grid.master.service.AbstractHostService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class RegionPermissionSyncService extends AbstractHostService {
    public RegionPermission getRegionPermissionFromMaster(String gridId, String regionPath) {
        // Null means the query failed and was logged; the result is then a permission with grid id
        // and path but no nodes.
        List<RegionPrivileges> results = queryForList(gridId, regionPath);
        RegionPermission p = new RegionPermission();
        p.setGridId(gridId);
        p.setRegionPath(regionPath);
        if (results != null && !results.isEmpty()) {
            for (RegionPrivileges pdx : results) {
                RegionPermission.PermissionNode node = new RegionPermission.PermissionNode();

                String roleId = pdx.getRoleId();
                String roleName = null;
                if (StringUtils.isNotEmpty(roleId)) {
                    UserRoles r = getUserRole(roleId);
                    roleName = r != null ? r.getRoleName() : null;
                }

                // Records with an empty role id, or whose role has no name, add no node.
                if (StringUtils.isNotEmpty(roleName)) {
                    node.setRole(roleName);
                    node.setOperation(pdx.getOperation());
                    node.setPermission(pdx.getPermission());
                    p.addPermissionNode(node);
                }
            }
        }

        return p;
    }

    public Map<String, RegionPermission> getRegionPermissionsFromMaster(String gridId) {
        // Passing null drops the region filter, so one query returns the records of all regions of
        // the grid.
        List<RegionPrivileges> results = queryForList(gridId, null);
        Map<String, RegionPermission> regionPermissionMap = Maps.newHashMap();
        RegionPermission p = null;
        if (results != null && !results.isEmpty()) {
            for (RegionPrivileges pdx : results) {
                String regionPath = pdx.getRegionPath();

                // The entry for a region path is made before its role is checked, so a region
                // whose records all fail role resolution still appears in the map, with no nodes.
                if (regionPermissionMap.containsKey(regionPath)) {
                    p = regionPermissionMap.get(regionPath);
                } else {
                    p = new RegionPermission();
                    p.setGridId(gridId);
                    p.setRegionPath(regionPath);
                    regionPermissionMap.put(regionPath, p);
                }

                RegionPermission.PermissionNode node = new RegionPermission.PermissionNode();

                String roleId = pdx.getRoleId();
                String roleName = null;
                if (StringUtils.isNotEmpty(roleId)) {
                    UserRoles r = getUserRole(roleId);
                    roleName = r != null ? r.getRoleName() : null;
                }

                if (StringUtils.isNotEmpty(roleName)) {
                    node.setRole(roleName);
                    node.setOperation(pdx.getOperation());
                    node.setPermission(pdx.getPermission());
                    p.addPermissionNode(node);
                }
            }
        }

        return regionPermissionMap;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<RegionPrivileges> queryForList(String gridId, String regionPath) {
        String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.REGION_PRIVILEGES.name();
        Region region = super.getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionManagerPath));
        SelectResults<RegionPrivileges> privileges = null;
        try {
            // single quotes are doubled so the values stay inside the OQL string literals
            StringBuilder sb = new StringBuilder();
            sb.append("gridId = '" + StringUtils.replace(gridId, "'", "''") + "' ");
            // An empty or null region path leaves out the region filter, so all regions of the
            // grid match.
            if (StringUtils.isNotEmpty(regionPath)) {
                sb.append(" and regionPath='" + StringUtils.replace(regionPath, "'", "''") + "'");
            }
            // Example: grid id g1 and path /orders give the predicate gridId = 'g1'  and
            // regionPath='/orders', which Region.query evaluates against this region's values.
            privileges = region.query(sb.toString());
        } catch (FunctionDomainException | TypeMismatchException | NameResolutionException | QueryInvocationTargetException e) {
            log.error("", e);
        }
        // Null goes back only when the query threw, so callers treat a failure and an empty match
        // alike.
        if (privileges != null) {
            return privileges.asList();
        }

        return null;
    }
}
