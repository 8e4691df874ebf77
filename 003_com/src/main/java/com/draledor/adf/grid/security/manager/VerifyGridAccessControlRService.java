/*
 * Checks a set of roles against a grid region path, a remote service name, or the grid itself, and
 * returns a readable trace of how the decision was reached. Each public remote method passes a
 * fresh StringBuilder to one private decision method and then wraps the recorded trace in a header
 * stating success or failure and a closing footer. The private methods share a recording context:
 * startToRecord first, numbered lines and chapters while checks run, and a dump into the builder
 * on every exit. Region and service checks grant on the first passing step, in a fixed order.
 */
package com.draledor.adf.grid.security.manager;

import com.google.common.collect.Maps;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.auth.AuthKeyConstants.GridPermission;
import com.draledor.adf.grid.auth.AuthKeyConstants.Operations;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.security.decide.AccessControlMessageContext;
import com.draledor.adf.grid.security.decide.AccessDecideFactory;
import com.draledor.adf.grid.security.decide.GridAccessDecide;
import com.draledor.adf.grid.security.decide.GridRegionPathAccessDecide;
import com.draledor.adf.grid.security.decide.RemoteServiceAccessDecide;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.support.system.ADFConfigHelper;

import java.util.Map;
import java.util.Set;

/**
 * Description: 
 * Verify Remote Service and Grid Configuration for Region Access .
 * 
 */
@RemoteService(securityCheckFlag = false)
public class VerifyGridAccessControlRService{

    public static final Map<Operations, Set<Operations>> compatibleOprations = Maps.newHashMap();

    @RemoteMethod
    public String verifyRegion(Set<String> userRoles, String regionPath, Operations operation) {
        StringBuilder sb = new StringBuilder();
        boolean success = accessGridRegionPathAuthentication(userRoles, regionPath, operation, sb);
        // The two inserts at index 0 land in reverse order, so the result reads header, newline,
        // trace, footer. With success true it begins "------------Verify Grid Authentication.
        // successful----------" followed by a line break.
        sb.insert(0, "\n");
        sb.insert(0, "------------Verify Grid Authentication.  " + (success ? "successful" : "unsuccessful") + "----------");
        sb.append("------------Verify Grid Authentication. End.-----------------");
        return sb.toString();
    }

    @RemoteMethod
    public String verifyRemoteService(Set<String> userRoles, String serviceName, Operations operation) {
        StringBuilder sb = new StringBuilder();
        boolean success = accessGridRemoteServiceAuthentication(userRoles, serviceName, operation, sb);
        // Same framing as verifyRegion; only the decision method differs.
        sb.insert(0, "\n");
        sb.insert(0, "------------Verify Grid Authentication.  " + (success ? "successful" : "unsuccessful") + "----------");
        sb.append("------------Verify Grid Authentication. End.-----------------");
        return sb.toString();
    }

    @RemoteMethod
    public String verifyGrid(Set<String> userRoles, Operations operation) {
        StringBuilder sb = new StringBuilder();
        // verifyGrid uses the Region Access Control header wording with the grid-only decision,
        // which takes no region or service name.
        boolean success = accessGridAuthentication(userRoles, operation, sb);
        sb.insert(0, "\n");
        sb.insert(0, "------------Verify Region Access Control .  " + (success ? "successful" : "unsuccessful") + "----------");
        sb.append("------------Verify Region Access Control. End.-----------------");
        return sb.toString();
    }

    // ----------------------------------------------------------
    // Access control decide.
    /**
     * <p>
     * check remoteService access control. check grid authentication and check remoteService access control.
     * </p>
     */
    private boolean accessGridRemoteServiceAuthentication(Set<String> userRoles, String serviceName, Operations operation, StringBuilder stringBuilder) {
        // startToRecord comes before any appendLine or chapter, and every return below is preceded
        // by dump, so the caller's builder always receives the trace.
        AccessControlMessageContext.startToRecord();
        AccessControlMessageContext.appendLine("0. Start to Grid Region Access control");

        // When grid authentication is disabled in configuration, every request is granted before
        // roles are inspected, including a null role set.
        boolean needAuth = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.GRID_AUTHENTICATION_ENABLED);
        if (!needAuth) {
            AccessControlMessageContext.appendLine("1. GridAuthentication disabled. Grid Region Access successful");
            AccessControlMessageContext.dump(stringBuilder);
            return true;
        }

        // super admin
        if (userRoles != null && SecUtils.hasSuperAdminRole(userRoles)) {
            AccessControlMessageContext.appendLine("1. Found SUPER_ADMIN Role, Grid Region Access successful.");
            AccessControlMessageContext.dump(stringBuilder);
            return true;
        }
        // grid manager
        if (userRoles != null && SecUtils.hasAnyManagerRole(userRoles)) {
            AccessControlMessageContext.appendLine("1. Found GRID_MANAGER Role, Grid Region Access successful.");
            AccessControlMessageContext.dump(stringBuilder);
            return true;
        }

        // check grid authentication
        UsernamePrincipal_v3 uPrincipal = new UsernamePrincipal_v3("");
        GridAccessDecide gridAccessDecide = AccessDecideFactory.getAccessDecide(GridAccessDecide.class);

        AccessControlMessageContext.startChapter("2", "Start to Check Grid Authentication");
        boolean access = gridAccessDecide.decide(userRoles, uPrincipal);
        AccessControlMessageContext.endChapter();
        // A failed grid check is only logged here. Flow continues to the permission steps below,
        // which can still grant access.
        if (!access) {
            AccessControlMessageContext.appendLine("3. Grid Authentication unsuccessful.");
        }

        // permission is fixed to ALLOW, so this branch is taken exactly when the principal returns
        // a non-null set of allowed operations. That set, rather than the service name, is passed
        // to the decide overload together with the requested operation.
        GridPermission permission = GridPermission.ALLOW;
        Set<String> gridPermissionOprations = uPrincipal.getOperations(permission);
        if (GridPermission.ALLOW == permission && gridPermissionOprations != null) {
            AccessControlMessageContext.startChapter("3.", " check access control, GridPermission.ALL; operation={}.", operation);

            RemoteServiceAccessDecide rsAccessDecide = AccessDecideFactory.getAccessDecide(RemoteServiceAccessDecide.class);
            if (rsAccessDecide.decide(userRoles, gridPermissionOprations, operation, null)) {
                AccessControlMessageContext.endChapter();
                AccessControlMessageContext.dump(stringBuilder);
                return true;
            }
            AccessControlMessageContext.endChapter();
        }

        // the remote service is in user permission.
        if (userRoles != null) {
            AccessControlMessageContext.startChapter("4.", "start to check RemoteService permission depends on user setting.");
            RemoteServiceAccessDecide accessDecide = AccessDecideFactory.getAccessDecide(RemoteServiceAccessDecide.class);
            if (accessDecide.decide(userRoles, serviceName, operation, null)) {
                AccessControlMessageContext.endChapter();
                AccessControlMessageContext.dump(stringBuilder);
                return true;
            }
            AccessControlMessageContext.endChapter();
        }

        // Reached only when every earlier step declined.
        AccessControlMessageContext.appendLine("5. Check RemoteService permission depends on user setting. Access Unsuccessful.");
        AccessControlMessageContext.dump(stringBuilder);
        return false;
    }

    /**
     * <p>
     * check grid region path access control. check grid authentication and region path access control.
     * </p>
     */
    private boolean accessGridRegionPathAuthentication(Set<String> userRoles, String regionName, Operations opration, StringBuilder stringBuilder) {
        // Same sequence as the remote-service check up to step 3, followed by a meta-region grant
        // and then the role-based region decision.
        AccessControlMessageContext.startToRecord();
        AccessControlMessageContext.appendLine("0. Start to Grid Region Access control");

        boolean needAuth = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.GRID_AUTHENTICATION_ENABLED);
        if (!needAuth) {
            AccessControlMessageContext.appendLine("1. GridAuthentication disabled. Grid Region Access successful");
            AccessControlMessageContext.dump(stringBuilder);
            return true;
        }

        // super admin
        if (userRoles != null && SecUtils.hasSuperAdminRole(userRoles)) {
            AccessControlMessageContext.appendLine("1. Found SUPER_ADMIN Role, Grid Region Access successful.");
            AccessControlMessageContext.dump(stringBuilder);
            return true;
        }
        // grid manager
        if (userRoles != null && SecUtils.hasAnyManagerRole(userRoles)) {
            AccessControlMessageContext.appendLine("1. Found GRID_MANAGER Role, Grid Region Access successful.");
            AccessControlMessageContext.dump(stringBuilder);
            return true;
        }

        // check grid authentication
        UsernamePrincipal_v3 uPrincipal = new UsernamePrincipal_v3("");
        GridAccessDecide gridAccessDecide = AccessDecideFactory.getAccessDecide(GridAccessDecide.class);

        AccessControlMessageContext.startChapter("2", "Start to Check Grid Authentication");
        boolean access = gridAccessDecide.decide(userRoles, uPrincipal);
        AccessControlMessageContext.endChapter();
        if (!access) {
            AccessControlMessageContext.appendLine("3. Grid Authentication unsuccessful.");
        }
        // As in the service check, the fixed ALLOW value makes this depend only on a non-null
        // operation set. Here GridRegionPathAccessDecide receives that set, so the region name is
        // not yet involved.
        GridPermission permission = GridPermission.ALLOW;
        Set<String> gridPermissionOprations = uPrincipal.getOperations(permission);
        if (GridPermission.ALLOW == permission && gridPermissionOprations != null) {
            AccessControlMessageContext.startChapter("3.", " check access control, GridPermission.ALL; operation={}.", opration);
            GridRegionPathAccessDecide accessDecide = AccessDecideFactory.getAccessDecide(GridRegionPathAccessDecide.class);

            if (accessDecide.decide(userRoles, gridPermissionOprations, opration, null)) {
                AccessControlMessageContext.endChapter();
                AccessControlMessageContext.dump(stringBuilder);
                return true;
            }
            AccessControlMessageContext.endChapter();
        }

        // meta regions are always accessible.
        if (RegionHelper.isMetaRegion(regionName)) {
            AccessControlMessageContext.appendLine("3. Region {} is meta region. Access Successful.", regionName);
            AccessControlMessageContext.dump(stringBuilder);
            return true;
        }

        // the region is in user permission.
        if (userRoles != null) {
            AccessControlMessageContext.startChapter("4.", "start to check region permission depends on user setting.");
            GridRegionPathAccessDecide accessDecide = AccessDecideFactory.getAccessDecide(GridRegionPathAccessDecide.class);

            if (accessDecide.decide(userRoles, regionName, opration, null)) {
                AccessControlMessageContext.endChapter();
                AccessControlMessageContext.dump(stringBuilder);
                return true;
            }
            AccessControlMessageContext.endChapter();
        }

        AccessControlMessageContext.appendLine("5. Check region permission depends on user setting. Access Unsuccessful.");
        AccessControlMessageContext.dump(stringBuilder);
        return false;
    }

    /**
     * <p>
     * check grid access control. check grid authentication.
     * </p>
     */
    private boolean accessGridAuthentication(Set<String> roles, Operations operation, StringBuilder stringBuilder) {
        // Unlike the other two checks, this one does not consult the authentication-enabled
        // setting, and it also grants on the anonymous role.
        AccessControlMessageContext.startToRecord();
        AccessControlMessageContext.appendLine("0. Start to Grid Access control");

        if (SecUtils.hasSuperAdminRole(roles)) {
            AccessControlMessageContext.appendLine("1. Found SUPER_ADMIN Role, Grid Access control success.");
            AccessControlMessageContext.dump(stringBuilder);
            return true;
        }

        // grid manager
        if (SecUtils.hasAnyManagerRole(roles)) {
            AccessControlMessageContext.appendLine("1. Found GRID_MANAGER Role, Grid Access control success.");
            AccessControlMessageContext.dump(stringBuilder);
            return true;
        }

        // The anonymous role grants only this grid-level check, and it is tested last among the
        // role shortcuts.
        if (SecUtils.hasAnonymousRole(roles)) {
            AccessControlMessageContext.appendLine("1. Found ANONYMOUS_ROLE Role, Grid Access control success.");
            AccessControlMessageContext.dump(stringBuilder);
            return true;
        }

        GridAccessDecide gridAccessDecide = AccessDecideFactory.getAccessDecide(GridAccessDecide.class);

        AccessControlMessageContext.startChapter("2", "Start to Check Grid Authentication");
        gridAccessDecide.decide(roles, new UsernamePrincipal_v3(""));
        AccessControlMessageContext.endChapter();

        // Only this call's result decides the outcome; both branches end with the trace dumped to
        // the builder.
        if (gridAccessDecide.decide(roles, new UsernamePrincipal_v3(""))) {
            AccessControlMessageContext.appendLine("3. Grid Authentication Successful.");
            AccessControlMessageContext.dump(stringBuilder);
            return true;
        } else {
            AccessControlMessageContext.appendLine("3. Grid Authentication Unsuccessful.");
        }

        AccessControlMessageContext.dump(stringBuilder);
        return false;
    }

}
