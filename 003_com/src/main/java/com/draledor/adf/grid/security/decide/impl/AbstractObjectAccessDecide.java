/*
 * Decides whether a role may perform an operation on an object by looking up group-level
 * permission records held on the server side. checkGroupPermissionResult fetches the object's
 * group ids as a map of lists and then asks findGroupPermission about each group. That method
 * checks the role's allow record before its not-allow record; each check fetches a
 * DataGroupPermission through a remote member function and matches its operation names. A write
 * grant also satisfies a read request, but only on allow records. Each step is written to
 * AccessControlMessageContext, and each remote lookup throws NoAvailableServersException when
 * GemfireUtil finds no server member.
 */
package com.draledor.adf.grid.security.decide.impl;

import com.gemstone.gemfire.cache.client.NoAvailableServersException;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.draledor.adf.grid.auth.AuthKeyConstants.GridPermission;
import com.draledor.adf.grid.auth.AuthKeyConstants.Operations;
import com.draledor.adf.grid.common.GemfireUtil;
import com.draledor.adf.grid.security.data.DataGroupPermission;
import com.draledor.adf.grid.security.data.DataRolePermission;
import com.draledor.adf.grid.security.data.GridObjectsMeta;
import com.draledor.adf.grid.security.decide.AccessControlMessageContext;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.gemfire.function.execution.GemfireOnMemberFunctionTemplate;

public class AbstractObjectAccessDecide {

    /**
     * Maps a requested operation to the operations whose grant also satisfies it. The only key is
     * OPERATION_R, holding OPERATION_W, so a record granting W passes an R check; operations that
     * are not keys get no fallback.
     */
    private static final Map<Operations, Set<Operations>> compatibleOperations = Maps.newHashMap();
    static {
        //allow write has read implicitly
        compatibleOperations.put(Operations.OPERATION_R, Sets.newHashSet(Operations.OPERATION_W));
    }

    /**
     * Returns true as soon as any group in the object's tree holds a matching allow record for the
     * role. It returns false when the tree is not found, when no group decides, or when a
     * not-allow record is met first. A group id whose records decide nothing (findGroupPermission
     * returns null) is skipped, and the next id is tried.
     */
    protected boolean checkGroupPermissionResult(String objectIdentityKey, String roleName, Operations operations) {
        Map<String, List<String>> retrievedGroupIds = listObjectTreeRecursive(objectIdentityKey);

        LogUtil.getCoreLog().debug("not found allowed/no_allowed permission, retrieve groups :objectIdentityKey:{}, groupIds:{}", objectIdentityKey, retrievedGroupIds);

        boolean result = false;
        // A null tree returns before the chapter opens, so this path needs no endChapter.
        if(retrievedGroupIds == null) {
            return result;
        }
        Iterator<List<String>> groupKeyList = retrievedGroupIds.values().iterator();
        AccessControlMessageContext.startChapter(".1", "Start to check group privileges. groups:{}", retrievedGroupIds);
        // Example: with lists [g1, g2] then [g3], if g1 has no record and g2 is not-allowed, the
        // labelled break leaves both loops with false and g3 is never looked up. If g2 were
        // allowed instead, the inner break and the !result test end the outer loop.
        groups:
        while(groupKeyList.hasNext() && !result) {
            List<String> groupIds = groupKeyList.next();
            AccessControlMessageContext.appendLine(".1 check groupIds {}", groupIds);

            for(String groupId : groupIds) {
                GridPermission gp = findGroupPermission(roleName, groupId, operations);

                if(gp != null && GridPermission.ALLOW == gp) {
                    result = true;

                    AccessControlMessageContext.appendLine(".2 Found Allowed permission. role:{}, groupId:{}, result:{}", roleName, groupId, result);
                    LogUtil.getCoreLog().debug("found allowed permission, not need to check next group, role:{}, group:{}", roleName, groupId);
                    break;
                } else if(gp != null && GridPermission.NO_ALLOW ==  gp) {
                    //not allowed
                    AccessControlMessageContext.appendLine(".1 Found NotAllowed permission. Check next role, groupId:{}, role:{}", groupId, roleName);
                    LogUtil.getCoreLog().debug("found no_allowed permission, check next role:{}, group:{}", roleName, groupId);
                    break groups;
                }
            }
        }

        AccessControlMessageContext.endChapter();

        return result;
    }

    //lists the object tree through a member function
    private Map<String, List<String>> listObjectTreeRecursive(String identityKey){
        // The tree is fetched from whichever server member GemfireUtil returns. With none, the
        // method throws rather than returning null, so callers see a failure instead of a plain
        // denial.
        DistributedMember member = GemfireUtil.getAnyMemberOnServerSide();
        AccessControlMessageContext.appendLine(".3 find Object Tree Recursive. member={}, identityKey={}", member != null ? member.getName() : null, identityKey);

        if(member != null) {
            LogUtil.getCoreLog().debug("execute function {} on member:{}", "SecurityMemberFunction.listObjectTreeRecursive", member);
            GemfireOnMemberFunctionTemplate functionTemplate = new GemfireOnMemberFunctionTemplate(member);
            Object result  = functionTemplate.executeAndExtract("SecurityMemberFunction.listObjectTreeRecursive", identityKey);

            LogUtil.getCoreLog().debug("execute function {} on member:{} param:{}, result:{}", "SecurityMemberFunction.listObjectTreeRecursive", member, identityKey, result);

            // Any result that is not a Map, null included, is reported as not found. A Map is cast
            // without checking its key or list types.
            if(result instanceof Map) {
                AccessControlMessageContext.appendLine(".3 Fount Object Tree Recursive permission, Data:{}", JsonUtils.objectToJson(result));
                return (Map<String, List<String>>) result;
            } else {
                AccessControlMessageContext.appendLine(".3 Not Found Object Tree Recursive.");
                return null;
            }
        } else {
            throw new NoAvailableServersException("No members found.");
        }
    }

    //return if allowed or not allowed(null is unknown)
    protected GridPermission findGroupPermission(String roleName, String groupId, Operations operations) {
        DataRolePermission dataRolePrivilege = null;
        // ALLOW is tried first, so when both the allow and the not-allow record cover the
        // operation, ALLOW is returned.
        GridPermission permission = GridPermission.ALLOW;
        if(checkGroupPermission(roleName, groupId, operations, permission)) {
            return permission;
        } else {
            permission = GridPermission.NO_ALLOW;
            if(checkGroupPermission(roleName, groupId, operations, permission)) {
                return permission;
            } else {
                return null;
            }
        }

    }

    /**
     * Builds separate keys for the allow and the not-allow record of the same role and group, then
     * fetches that record remotely. It returns true only if the record exists and lists the
     * operation or, for allow records, a compatible one.
     */
    private boolean checkGroupPermission(String roleName, String groupId, Operations operations, GridPermission permission) {
        DataGroupPermission dataGroupPrivilege = null;
        boolean isNotAllow = GridPermission.NO_ALLOW == permission;

        String identityKey = SecUtils.getRoleGroupRegionKey(roleName, groupId, isNotAllow);

        AccessControlMessageContext.startChapter(".1", "start to get grid all permission. identityKey={}", identityKey);
        dataGroupPrivilege = getDataGroupPermissionFromFunction(identityKey);
        AccessControlMessageContext.endChapter();

        if(dataGroupPrivilege != null && checkGroupPrivilegesPassed(dataGroupPrivilege, operations)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matching is by enum name, so stored operation strings must equal names such as OPERATION_R.
     * An exact match wins. Otherwise the compatible-operation fallback runs only when the record's
     * own permission is non-null and not NO_ALLOW, and the requested operation has a compatibility
     * entry.
     */
    private boolean checkGroupPrivilegesPassed(DataGroupPermission privileges, Operations operations) {
        boolean result = false;
        if(privileges != null) {
            //check operation
            Set<String> privilegeOperations = privileges.getOperations();
            if(privilegeOperations != null) {
                if(privilegeOperations.contains(operations.name())){
                    AccessControlMessageContext.appendLine(".1 Found Operation:{}. Access successful.", operations.name());
                    result = true;
                }
            }

            //not passed by operations, retry with compatible operations
            GridPermission permission = privileges.getPermission();
            // Example: an R request against an allow record listing {OPERATION_W} fails the exact
            // test, passes this guard, and succeeds through W. The same record stored as NO_ALLOW
            // skips the fallback, so denying W does not deny R.
            if(!result && permission != null && isCompatibleOperations(operations, permission)) {
                result = checkOperationWithCompatibleOperations(privilegeOperations, operations);
            }

        }
        return result;
    }

    /**
     * Uses the same remote pattern as the tree lookup, calling
     * SecurityMemberFunction.getDataGroupPrivilegeByRegion. Any result that is not a
     * DataGroupPermission becomes null, which checkGroupPermission treats as no match.
     */
    private DataGroupPermission getDataGroupPermissionFromFunction(String identityKey) {
        DistributedMember member = GemfireUtil.getAnyMemberOnServerSide();
        AccessControlMessageContext.appendLine(".1 find region path permission. member={}, identityKey={}", member != null ? member.getName() : null, identityKey);

        if(member != null) {
            LogUtil.getCoreLog().debug("execute function {} on member:{}", "SecurityMemberFunction.getDataGroupPrivilegeByRegion", member);
            GemfireOnMemberFunctionTemplate functionTemplate = new GemfireOnMemberFunctionTemplate(member);
            Object result  = functionTemplate.executeAndExtract("SecurityMemberFunction.getDataGroupPrivilegeByRegion", identityKey);

            LogUtil.getCoreLog().debug("execute function {} on member:{} param:{}, result:{}", "SecurityMemberFunction.getDataGroupPrivilegeByRegion", member, identityKey, result);

            if(result instanceof DataGroupPermission) {
                AccessControlMessageContext.appendLine(".2 region path permission found. Data:{}", result);
                return (DataGroupPermission) result;
            } else {
                AccessControlMessageContext.appendLine(".2 region path permission not found.");
                return null;
            }
        } else {
            throw new NoAvailableServersException("no members found.");
        }
    }

    private GridObjectsMeta getObjectMetaFromFunction(String identityKey) {
        DistributedMember member = GemfireUtil.getAnyMemberOnServerSide();
        AccessControlMessageContext.appendLine(".1 find region path permission. member={}, identityKey={}", member != null ? member.getName() : null, identityKey);

        if(member != null) {
            LogUtil.getCoreLog().debug("execute function {} on member:{}", "SecurityMemberFunction.getObjectMetaByKey", member);
            GemfireOnMemberFunctionTemplate functionTemplate = new GemfireOnMemberFunctionTemplate(member);
            Object result  = (DataRolePermission) functionTemplate.executeAndExtract("SecurityMemberFunction.getObjectMetaByKey", identityKey);

            LogUtil.getCoreLog().debug("execute function {} on member:{} param:{}, result:{}", "SecurityMemberFunction.getObjectMetaByKey", member, identityKey, result);

            if(result instanceof GridObjectsMeta) {
                AccessControlMessageContext.appendLine(".2 region path permission found. Data:{}", result);
                return (GridObjectsMeta) result;
            } else {
                AccessControlMessageContext.appendLine(".2 region path permission not found.");
                return null;
            }
        } else {
            throw new NoAvailableServersException("no members found.");
        }
    }

    /**
     * True only for operations that are keys of compatibleOperations, which is only OPERATION_R.
     */
    public boolean isCompatibleOperations(Operations operations) {
        return compatibleOperations.containsKey(operations);
    }

    /**
     * A not-allow context never uses compatibility, so this is false whenever isNotAllow is true.
     */
    public boolean isCompatibleOperations(Operations operations, boolean isNotAllow) {
        return !isNotAllow && isCompatibleOperations(operations);
    }

    /**
     * Only NO_ALLOW counts as not-allowed; any other value, null included, falls through to the
     * plain key check.
     */
    public boolean isCompatibleOperations(Operations operations, GridPermission permission) {
        boolean isNotAllow = GridPermission.NO_ALLOW == permission;
        return isCompatibleOperations(operations, isNotAllow);
    }

    /**
     * Opens its own message chapter and closes it before each return. Returns true at the first
     * compatible operation whose name is in allowOperationNames. For OPERATION_R with names
     * {OPERATION_W} it logs that W is allowed and returns true; an operation with no entry returns
     * false straight away.
     */
    public boolean checkOperationWithCompatibleOperations(Set<String> allowOperationNames, Operations operations) {
        AccessControlMessageContext.startChapter(".1", " Not found Operation:{}. Looking for compatible operations.", operations.name());
        Set<Operations> compatibleOpers = compatibleOperations.get(operations);
        if(compatibleOpers != null && !compatibleOpers.isEmpty()) {
            for(Operations compatibleOper : compatibleOpers) {
                if (allowOperationNames.contains(compatibleOper.name())) {
                    AccessControlMessageContext.appendLine(".> {} allowed. Access successful.", compatibleOper.name());
                    AccessControlMessageContext.endChapter();
                    return true;
                } else {
                    AccessControlMessageContext.appendLine(".> {} not allowed here.", compatibleOper.name());
                }
            }
        }

        AccessControlMessageContext.endChapter();
        return false;
    }

}
