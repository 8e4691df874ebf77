/*
 * Decides whether a principal may execute a remote service, accepting only the function-execute
 * operation. Grid-wide permission is checked by operation name alone. Per-service checks let
 * through services that SecUtils reports as not under control, then walk the user's roles against
 * a set of permission identity keys supplied by SecurityLocalService. A role whose ALLOW key is
 * present grants access, one whose NO_ALLOW key is present moves on to the next role, and one with
 * neither falls back to the inherited group permission check for the service.
 */
package com.draledor.adf.grid.security.decide.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.security.decide.AccessControlMessageContext;
import com.draledor.adf.grid.security.decide.RemoteServiceAccessDecide;
import com.draledor.adf.grid.security.manager.SecurityLocalService;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Component for Gemfire Grid Remote Service Access permission
 */
@Component
public class RemoteServiceAccessDecideImpl  extends AbstractObjectAccessDecide implements RemoteServiceAccessDecide {
    /**
     * Only FUNCTION_E is accepted; both decide overloads refuse anything else up front.
     */
    private static final List<AuthKeyConstants.Operations> supports = Lists.newArrayList(
            AuthKeyConstants.Operations.FUNCTION_E
    );
    private static final Set<String> FILTER_REMOTE_SERVICE_NAME = Sets.newHashSet();

    static {
        FILTER_REMOTE_SERVICE_NAME.add("adf.meta.service");
        FILTER_REMOTE_SERVICE_NAME.add("SecurityRemoteService");
        FILTER_REMOTE_SERVICE_NAME.add("HostAuthenticateRemoteService");
    }

    /**
     * Supplies the permission identity key set. It is injected by Spring, so this class only works
     * as a managed bean.
     */
    @Autowired
    private SecurityLocalService securityLocalService;



    @Override
    public boolean decide(Set<String> userRoles, Set<String> gridPermissionOprations, AuthKeyConstants.Operations operations, UsernamePrincipal_v3 principal) {
        if (!supports.contains(operations)) {
            AccessControlMessageContext.appendLine(".1 Only Function-Execute Operation is allowed here. you are using {} operation.Grid Authentication unsuccessful.", operations);
            return false;
        }
        // Grid permissions hold operation names, so the set must contain FUNCTION_E for the grid
        // to allow every remote service.
        if ( gridPermissionOprations.contains(operations.name())){
            AccessControlMessageContext.appendLine(".1 Grid permission allowed you all operation: {}. Grid Authentication successful.", operations.name());
            LogUtil.getCoreLog().info("grid permission all allowed.");
            return true;
        }
        AccessControlMessageContext.startChapter(".3","Grid Authentication unsuccessful.");
        return false;
    }

    @Override
    public boolean decide(Set<String> userRoles, String remoteServiceName, AuthKeyConstants.Operations operations, UsernamePrincipal_v3 principal) {
        if (!supports.contains(operations)) {
            AccessControlMessageContext.appendLine(".1 Only Function-Execute Operation is allowed here. you are using {} operation.Access unsuccessful.", operations);
            return false;
        }
        // Services outside security control are allowed for any user, before any permission data
        // is read.
        if(SecUtils.remoteserviceSecurityCheckFlag(remoteServiceName) == false){
            AccessControlMessageContext.appendLine(".1 The RemoteService don't on control. ServiceName:{}", remoteServiceName);
            return true;
        }
        // A null key set means no permission data is available, so access is denied outright and
        // the group fallback is never reached.
        Set<String> serviceRoleKeys = getIdentityKeySetsOfRemoteServicePermission();
        if (serviceRoleKeys == null) {
            AccessControlMessageContext.appendLine(".1 data permission not found. Access unsuccessful.");
            return false;
        }

        boolean result = false;
        Iterator<String> roleIterator = userRoles.iterator();
        AccessControlMessageContext.startChapter(".2", "start to check User roles one by one: {}", userRoles);
        // Same walk as the region decider: the first ALLOW ends it. With roles {ops, dev}, where
        // ops has NO_ALLOW and dev has ALLOW, the result is true.
        while (!result && roleIterator.hasNext()) {
            String role = roleIterator.next();
            AuthKeyConstants.GridPermission permission = findRSPermission(role, remoteServiceName);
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
                String objectIdentityKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.REMOTE_SERVICE, remoteServiceName);
                AccessControlMessageContext.startChapter(".3", "Start to check group permission. ");
                result = checkGroupPermissionResult(objectIdentityKey, role, operations);
                AccessControlMessageContext.endChapter();
            }
        }
        AccessControlMessageContext.endChapter();
        if (!result) {
            AccessControlMessageContext.appendLine(".2 Not Found Permission on all roles.Access unsuccessful.");
        }
        return result;
    }


    /**
     * Matches keys against the in-memory key set instead of making a remote call. ALLOW is checked
     * before NO_ALLOW, so a role holding both keys for a service yields ALLOW, and null means
     * neither key exists. The key set is fetched again on each call, so once for every role
     * examined.
     */
    private AuthKeyConstants.GridPermission findRSPermission(String roleName, String serviceName) {

        Set<String> keySet = getIdentityKeySetsOfRemoteServicePermission();

        AuthKeyConstants.GridPermission permission = AuthKeyConstants.GridPermission.ALLOW;

        // The flag selects which key variant SecUtils builds: false here for the ALLOW key, and
        // true below for the NO_ALLOW key.
        boolean isNotAllow =  (AuthKeyConstants.GridPermission.NO_ALLOW == permission);
        String identityKey = SecUtils.getRoleRemoteServiceRegionKey(roleName, serviceName, isNotAllow);
        if(keySet.contains(identityKey)){
            return permission;
        }

        permission =  AuthKeyConstants.GridPermission.NO_ALLOW;
        isNotAllow =  (AuthKeyConstants.GridPermission.NO_ALLOW == permission);
        identityKey = SecUtils.getRoleRemoteServiceRegionKey(roleName, serviceName, isNotAllow);
        if(keySet.contains(identityKey)){
            return permission;
        }
        return null;
    }

    /**
     * Logs a not-found line when SecurityLocalService has no key set, and passes the null back to
     * the caller unchanged.
     */
    private Set<String> getIdentityKeySetsOfRemoteServicePermission() {
        Set<String> keys = securityLocalService.getIdentityKeySetsOfRemoteServicePermission();
        if(keys == null){
            AccessControlMessageContext.appendLine(".1 data permission not found. Access unsuccessful.");
        }
        return keys;
    }



    @Override
    public boolean enabled() {
        return true;
    }
}
