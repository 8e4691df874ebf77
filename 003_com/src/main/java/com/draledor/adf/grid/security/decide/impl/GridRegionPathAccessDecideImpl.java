/*
 * Decides whether a principal may read or write a region path, either through operations granted
 * on the whole grid or through per-role permission records fetched from a server member. Both
 * decide overloads reject any operation other than R and W before looking anything up. The
 * per-path overload lets public region names through unchecked, then walks the user's roles: an
 * ALLOW record ends the walk with true, a NO_ALLOW record moves on to the next role, and a role
 * with neither falls back to the inherited group permission check. Each record is fetched by
 * running a member function remotely, and each step appends a line to AccessControlMessageContext
 * so the outcome can be explained.
 */
package com.draledor.adf.grid.security.decide.impl;

import com.gemstone.gemfire.cache.client.NoAvailableServersException;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.common.GemfireUtil;
import com.draledor.adf.grid.security.data.DataRolePermission;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.security.decide.AccessControlMessageContext;
import com.draledor.adf.grid.security.decide.GridRegionPathAccessDecide;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.data.gemfire.function.execution.GemfireOnMemberFunctionTemplate;
import org.springframework.stereotype.Component;

/**
 * Component for Gemfire Grid Region path Access permission
 */
@Component
public class GridRegionPathAccessDecideImpl extends AbstractObjectAccessDecide implements GridRegionPathAccessDecide {
    /**
     * Operations these decide methods accept; any other operation is refused before any permission
     * data is read.
     */
    private static final List<AuthKeyConstants.Operations> supports = Lists.newArrayList(
            AuthKeyConstants.Operations.OPERATION_R,
            AuthKeyConstants.Operations.OPERATION_W);


    /**
     * Region names exempt from permission checks. The set is static and shared by all instances,
     * and it is filled once, when the class loads, from the values of the PublicRegions enum.
     */
    private static Set<String> exceptRegionNames = Sets.newHashSet();

    static {
        for (AuthKeyConstants.PublicRegions publicRegion : AuthKeyConstants.PublicRegions.values()) {
            exceptRegionNames.add(publicRegion.getValue());
        }
    }

    /**
     * @param userRoles               Current user roles info
     * @param gridPermissionOprations Operations granted on the whole grid
     * @param operations              Current request operation
     * @return whether the operation is allowed by the grid permission
     */
    @Override
    public boolean decide(Set<String> userRoles, Set<String> gridPermissionOprations, AuthKeyConstants.Operations operations, UsernamePrincipal_v3 principal) {
        // Refusing unsupported operations first means grid-level R or W grants can never be used
        // to pass some other kind of operation.
        if (!supports.contains(operations)) {
            AccessControlMessageContext.appendLine(".1 Only R/W Operation is allowed here. you are using {} operation.Grid Authentication unsuccessful.", operations);
            return false;
        }
        // Grid permissions are matched by enum constant name, so the set must hold strings such as
        // OPERATION_R for a read to be allowed for the whole grid.
        if (gridPermissionOprations.contains(operations.name())) {
            AccessControlMessageContext.appendLine(".1 Grid permission allowed you all operation: {}. Grid Authentication successful.", operations.name());
            LogUtil.getCoreLog().info("grid permission all allowed.");
            return true;
        }
        AccessControlMessageContext.appendLine(".1 Grid permission has't assign all permission to operation: {}. ", operations.name());
        // When the exact operation is not granted, a compatible operation granted on the grid may
        // still pass it. The inherited helpers decide which operations count as compatible.
        if (isCompatibleOperations(operations)) {
            boolean compatiblePassed = checkOperationWithCompatibleOperations(gridPermissionOprations, operations);
            if (compatiblePassed) {
                return true;
            }
        }
        AccessControlMessageContext.appendLine(".3", "Grid Authentication unsuccessful.");
        return false;
    }

    /**
     * @param userRoles   Current user roles info
     * @param operations  Current request operation
     * @param regionPath  Current request region path
     */
    @Override
    public boolean decide(Set<String> userRoles, String regionPath, AuthKeyConstants.Operations operations, UsernamePrincipal_v3 principal) {
        // result also guards the loop, so the walk stops as soon as one role grants access.
        boolean result = false;
        if (!supports.contains(operations)) {
            AccessControlMessageContext.appendLine(".1 Only R/W Operation is allowed here. you are using {} operation.access unsuccessful.", operations);
            return false;
        }
        // Public regions skip the role walk entirely, so any R or W request on them is allowed
        // whatever roles the user holds.
        if( exceptRegionNames.contains(regionPath)){
            AccessControlMessageContext.appendLine(".1 The Region don't on control, region: {},exceptRegionNames:{}. access successful.", regionPath,exceptRegionNames);
            return true;
        }
        // Roles are visited in the set's iteration order and the first ALLOW wins. A NO_ALLOW only
        // skips its own role, so with roles {a, b}, where a has NO_ALLOW and b has ALLOW on the
        // path, the result is true.
        Iterator<String> roleIterator = userRoles.iterator();
        AccessControlMessageContext.startChapter(".1", "start to check User roles one by one: {}", userRoles);
        while (!result && roleIterator.hasNext()) {
            String role = roleIterator.next();
            AuthKeyConstants.GridPermission permission = findRegionPermission(role, regionPath, operations);
            if (permission != null && AuthKeyConstants.GridPermission.ALLOW == permission) {
                result = true;
                AccessControlMessageContext.appendLine(".1 Found Allowed permission. role:{}, result:{}", role, result);
                LogUtil.getCoreLog().debug("found allowed permission, not need to check next role, role:{}, result:{}", role, result);
                break;
            }
            else if (permission != null && AuthKeyConstants.GridPermission.NO_ALLOW == permission) {
                AccessControlMessageContext.appendLine(".1 Found NotAllowed permission. Check next role, role:{}", role);
                LogUtil.getCoreLog().debug("found no_allowed permission, check next role, role:{}", role);
                continue;
            }
            else if( permission == null && !result ){
                AccessControlMessageContext.startChapter(".3", "Start to check group permission. ");
                String objectIdentityKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.REGION, regionPath);
                result = checkGroupPermissionResult(objectIdentityKey, role, operations);
                AccessControlMessageContext.endChapter();
            }
        }
        // Closes the chapter opened before the loop, including when the loop ended through break.
        AccessControlMessageContext.endChapter();
        if (!result) {
            AccessControlMessageContext.appendLine(".2 Not Found Operation/Compatible Operation on all roles.Access unsuccessful.");
            LogUtil.getCoreLog().debug("attempt to get permission from master. region:{}, Type:{}, roles:{} ", regionPath, GridObjectType.REGION, userRoles);
        }
        return result;
    }

    /**
     * @param roleName   Current user role
     * @param regionPath Current request region path
     * @param operations Current request operation
     * @return specified region permission
     */
    private AuthKeyConstants.GridPermission findRegionPermission(String roleName, String regionPath, AuthKeyConstants.Operations operations) {
        DataRolePermission dataRolePrivilege = null;

        // ALLOW is looked up before NO_ALLOW, so a role that holds both records for the same path
        // and operation yields ALLOW. Null means neither record matched, which sends the caller to
        // the group check.
        AuthKeyConstants.GridPermission permission = AuthKeyConstants.GridPermission.ALLOW;

        if(checkRegionPermission(roleName, regionPath, operations, permission)){
            return permission;
        }

        permission =  AuthKeyConstants.GridPermission.NO_ALLOW;
        if(checkRegionPermission(roleName, regionPath, operations, permission)){
            return permission;
        }

        return null;
    }

    /**
     * Fetches the role's ALLOW or NO_ALLOW record for the path; the isNotAllow flag is built into
     * the identity key and selects which one. Returns whether that record covers the operation,
     * and false when no record exists.
     */
    private boolean  checkRegionPermission(String roleName, String regionPath, AuthKeyConstants.Operations operations, AuthKeyConstants.GridPermission permission) {
        DataRolePermission dataRolePrivilege = null;
        boolean isNotAllow =  (AuthKeyConstants.GridPermission.NO_ALLOW == permission);

        // isLocator always returns true here, so the remote lookup always runs. It can throw
        // NoAvailableServersException, which propagates out of decide instead of becoming a deny.
        if(isLocator()){
            String identityKey = SecUtils.getRolePathRegionKey(roleName, regionPath, isNotAllow);
            AccessControlMessageContext.startChapter(".1", "start to get grid all permission. identityKey={}", identityKey);
            dataRolePrivilege = getDataRolePermissionFromFunction(identityKey);
            AccessControlMessageContext.endChapter();
        }

        if (dataRolePrivilege != null && checkRegionPrivilegesPassed(dataRolePrivilege, operations, isNotAllow) ) {
            return true;
        }
        return false;
    }


    /**
     * @param privileges RolePrivilege object
     * @param operations Current request operation
     * @param isNotAllow flag for NO_ALLOW or ALLOW
     * @return whether current operation O is contained in privileges by your defined specified function
     */
    private boolean checkRegionPrivilegesPassed(DataRolePermission privileges, AuthKeyConstants.Operations operations, boolean isNotAllow) {
        boolean result = false;
        if (privileges != null) {
            AccessControlMessageContext.startChapter(".2", " start to check Operations.{}", privileges.getOperations());
            Set<String> privilegeOperations = privileges.getOperations();
            // An exact operation-name match wins. Otherwise compatible operations are consulted
            // only when isCompatibleOperations, which is also given isNotAllow, accepts this
            // operation for the record's kind. A null operations set gives false.
            if (privilegeOperations != null && privilegeOperations.contains(operations.name())) {
                AccessControlMessageContext.appendLine(".1 Found Operation:{}. Access successful.", operations.name());
                result = true;
            }
            else if (privilegeOperations != null && isCompatibleOperations(operations, isNotAllow)) {
                AccessControlMessageContext.startChapter(".1", " Not found Operation:{}. Looking for compatible operations.", operations.name());
                result = checkOperationWithCompatibleOperations(privilegeOperations, operations);
            }
            AccessControlMessageContext.endChapter();
        }
        return result;
    }


    /**
     * member function interface for region path permission
     *
     * @param identityKey role/region path permission key
     * @return the role permission stored for the key, or null if none was found
     */
    private DataRolePermission getDataRolePermissionFromFunction(String identityKey) {
        //get a member from embedded collection of grid members on server side
        DistributedMember member = GemfireUtil.getAnyMemberOnServerSide();
        // Without a server member the lookup cannot be made, so an exception is thrown rather than
        // returning null, which callers would read as "no record".
        if(member != null){
            AccessControlMessageContext.appendLine(".1 find region path permission. member={}, identityKey={}", member.getName(), identityKey);
            // The function is addressed by this registered id on the chosen member and receives
            // the identity key as its only argument.
            final String functionName = "SecurityMemberFunction.getDataRolePrivilegeByRegion";
            LogUtil.getCoreLog().debug("execute function {} on member:{}", functionName, member);
            GemfireOnMemberFunctionTemplate functionTemplate = new GemfireOnMemberFunctionTemplate(member);
            //execute function based on member object
            final Object result = (DataRolePermission) functionTemplate.executeAndExtract(functionName, identityKey);
            LogUtil.getCoreLog().debug("execute function {} on member:{} param:{}, result:{}", functionName, member, identityKey, result);
            // A null result fails this test, falls through to the not-found line and returns null,
            // which checkRegionPermission treats as a missing record.
            if(result instanceof DataRolePermission){
                AccessControlMessageContext.appendLine(".2 region path permission found. Data:{}", result);
                return (DataRolePermission) result;
            }
        }else{
            throw new NoAvailableServersException("no members found.");
        }
        AccessControlMessageContext.appendLine(".2 region path permission not found.");
        return null;
    }

    private void getObjectKeysByObjectKeyRecursive(String identityKey) {
        String currentIdentityKey = identityKey;
    }

    /**
     * Fixed at true, so region records are always fetched through the member function path above.
     */
    public boolean isLocator(){
        return true;
    }

    @Override
    public boolean enabled() {
        return true;
    }
}
