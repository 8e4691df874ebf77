/*
 * Reads the privilege records of one grid from the host's grid-privileges region and turns them
 * into a single GridPermission whose nodes carry role names in place of role ids.
 * getGridPermissionFromMaster first fetches the records by grid id through queryForList. It then
 * resolves each record's role id with getUserRole, copying permission and operation into a node
 * only for records whose role resolves to a name.
 */
package com.draledor.adf.grid.master.service.sync;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.master.domain.GridPrivileges;
import com.draledor.adf.grid.master.domain.UserRoles;
import com.draledor.adf.grid.master.domain.sync.GridPermission;
import com.draledor.adf.grid.master.federal.FederalHostRegionHelper;
import com.draledor.adf.grid.master.service.AbstractHostService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class GridPermissionSyncService extends AbstractHostService {
    public GridPermission getGridPermissionFromMaster(String gridId) {
        // Null here means the query failed and was logged. The method still returns a permission
        // with only the grid id set, the same as when no records match.
        List<GridPrivileges> results = queryForList(gridId);

        GridPermission p = new GridPermission();
        p.setGridId(gridId);
        if (results != null && !results.isEmpty()) {
            for (GridPrivileges pdx : results) {
                GridPermission.PermissionNode node = new GridPermission.PermissionNode();

                String roleId = pdx.getRoleId();
                String roleName = null;
                if (StringUtils.isNotEmpty(roleId)) {
                    UserRoles r = getUserRole(roleId);
                    roleName = r != null ? r.getRoleName() : null;
                }

                // A record is dropped when its role id is empty or getUserRole finds no role with
                // a name, so the node count can be lower than the record count.
                if (StringUtils.isNotEmpty(roleName)) {
                    node.setRole(roleName);
                    node.setPermission(pdx.getPermission());
                    node.setOperation(pdx.getOperation());
                    p.addPermissionNode(node);
                }
            }
        }

        return p;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<GridPrivileges> queryForList(String gridId) {
        String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.GRID_PRIVILEGES.name();
        // Region.query takes only the where-clause predicate, so the string built below holds just
        // the gridId condition and names no region.
        Region region = super.getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionManagerPath));
        SelectResults<GridPrivileges> privileges = null;
        try {
            // single quotes are doubled so the value stays inside the OQL string literal
            privileges = region.query("gridId = '" + StringUtils.replace(gridId, "'", "''") + "'");
        } catch (FunctionDomainException | TypeMismatchException
                | NameResolutionException | QueryInvocationTargetException e) {
            log.error("", e);
        }
        // Null goes back only when the query threw; a query matching nothing still returns an
        // empty list here.
        if (privileges != null) {
            return privileges.asList();
        }

        return null;
    }
}
