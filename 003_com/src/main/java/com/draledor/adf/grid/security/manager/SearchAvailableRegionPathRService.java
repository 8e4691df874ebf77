/*
 * Works out which of a caller's region paths the given roles may use, and at what level, through a
 * remote method. availableRegion first asks canAccessAllRegions for a blanket grant. Otherwise it
 * tests each path through accessGridRegionPathAuthentication, trying write before read. That check
 * layers three sources in order: grid-wide operations derived for the roles, a pass for meta
 * regions, and per-region decisions.
 */
package com.draledor.adf.grid.security.manager;

import com.google.common.collect.Maps;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.security.decide.AccessDecideFactory;
import com.draledor.adf.grid.security.decide.GridAccessDecide;
import com.draledor.adf.grid.security.decide.GridRegionPathAccessDecide;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@RemoteService(value = SearchAvailableRegionPathRService.RemoteServiceName, securityCheckFlag = false)
public class SearchAvailableRegionPathRService {

    public static final String RemoteServiceName = "SearchAvailableRegionPathRService";

    /**
     * Map[output]: key -> region path, value -> operations
     */
    @RemoteMethod
    public Map<String, String> availableRegion(Set<String> regionPaths, Set<String> userRoles) {
        // Paths that pass neither write nor read are left out of the map. A null regionPaths gives
        // an empty map in both branches. Values are enum constant names such as OPERATION_W.
        Map<String, String> availableRegion = Maps.newHashMap();

        // If Authentication feature is disabled or can access all regions.
        if (canAccessAllRegions(userRoles) && regionPaths != null) {
            LogUtil.getCoreLog().info("canAccessAllRegions: {}", userRoles);
            for (String regionPath : regionPaths) {
                // Blanket access gives every requested path the stronger level, write, with no
                // per-region check.
                availableRegion.put(regionPath, AuthKeyConstants.Operations.OPERATION_W.name());
            }
            LogUtil.getCoreLog().info("return available - regions: {}", availableRegion);
            return availableRegion;
        }


        // Otherwise check each region for write, then read access.
        if (regionPaths != null) {
            for (Iterator<String> it = regionPaths.iterator(); it.hasNext(); ) {
                String regionName = it.next();
                // Write is tried first, so a path allowed both ways maps only to OPERATION_W. For
                // example, roles with read-only rights on /orders fail this call, pass the next
                // one and map /orders to OPERATION_R.
                if (accessGridRegionPathAuthentication(userRoles, regionName, AuthKeyConstants.Operations.OPERATION_W)) {
                    availableRegion.put(regionName, AuthKeyConstants.Operations.OPERATION_W.name());
                } else if (accessGridRegionPathAuthentication(userRoles, regionName, AuthKeyConstants.Operations.OPERATION_R)) {
                    availableRegion.put(regionName, AuthKeyConstants.Operations.OPERATION_R.name());
                }
            }
        }

        return availableRegion;
    }


    /**
     * The rules short-circuit in order and the config switch is read first, so with authentication
     * off even null roles get full access. With it on, null roles give false.
     */
    private boolean canAccessAllRegions(Set<String> userRoles) {
        // 1.Authentication feature disabled: allow -> true;
        boolean needAuth = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.GRID_AUTHENTICATION_ENABLED);
        if (!needAuth) {
            //If Authentication feature is disabled
            LogUtil.getCoreLog().info("needAuth: {}", needAuth);
            return true;
        }

        // 2. User with super admin role: allow -> true;
        if (userRoles != null && SecUtils.hasSuperAdminRole(userRoles)) {
            LogUtil.getCoreLog().info("hasSuperAdminRole: {} return true. ", userRoles);
            return true;
        }

        // 3. User with any manager role: allow -> true;
        if (userRoles != null && SecUtils.hasAnyManagerRole(userRoles)) {
            LogUtil.getCoreLog().info("hasAnyManagerRole: {} return true.", userRoles);
            return true;
        }

        return false;
    }

    private boolean accessGridRegionPathAuthentication(Set<String> userRoles, String regionName, AuthKeyConstants.Operations opration) {
        // 0.grid level Principal
        UsernamePrincipal_v3 uPrincipal = new UsernamePrincipal_v3("");
        GridAccessDecide gridAccessDecide = AccessDecideFactory.getAccessDecide(GridAccessDecide.class);
        gridAccessDecide.decide(userRoles, uPrincipal);
        // permission is fixed to ALLOW, so the test below depends only on whether the principal
        // returned a non-null set of allowed operations.
        AuthKeyConstants.GridPermission permission = AuthKeyConstants.GridPermission.ALLOW;
        Set<String> gridPermissionOprations = uPrincipal.getOperations(permission);

        // 1. Grid level operations allowed for the roles;
        if (AuthKeyConstants.GridPermission.ALLOW == permission && gridPermissionOprations != null) {
            GridRegionPathAccessDecide accessDecide = AccessDecideFactory.getAccessDecide(GridRegionPathAccessDecide.class);
            // Grid-level grants are matched against the requested operation with no region passed,
            // so a match here returns true whatever regionName is.
            if (accessDecide.decide(userRoles, gridPermissionOprations, opration, null)) {
                return true;
            }
        }

        // 2. Meta regions are always accessible;
        if (RegionHelper.isMetaRegion(regionName)) {
            return true;
        }

        // 3. Region level decision for the roles;
        if (userRoles != null) {
            GridRegionPathAccessDecide accessDecide = AccessDecideFactory.getAccessDecide(GridRegionPathAccessDecide.class);
            if (accessDecide.decide(userRoles, regionName, opration, null)) {
                return true;
            }
        }

        return false;
    }


}
