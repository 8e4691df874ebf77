/*
 * Authenticates members and clients connecting to the grid and returns a UsernamePrincipal_v3
 * whose role set later authorization steps read. Each call first checks a signature over the
 * credential properties. It then tries, in order, bypasses for client-side runtimes and non-master
 * peer servers, a switch that turns authentication off, a service-account login, and finally the
 * roles carried in the properties. Each accepted path returns a principal; anything else is
 * written to the audit log and rejected with AuthenticationFailedException. create hands out one
 * shared instance.
 */
package com.draledor.adf.grid.security.credential;

import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.security.AuthenticationFailedException;
import com.gemstone.gemfire.security.Authenticator;
import com.google.common.collect.Sets;
import com.draledor.adf.grid.auth.AuthTokenManager;
import com.draledor.adf.grid.auth.credential.ADFClientCredentialInit;
import com.draledor.adf.grid.auth.impl.AuthUserPrivilege;
import com.draledor.adf.grid.auth.session.AuthInternalSession;
import com.draledor.adf.grid.security.decide.AccessDecideFactory;
import com.draledor.adf.grid.security.decide.GridAccessDecide;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.security.Principal;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class ADFGridAuthenticator implements Authenticator {

    /**
     * Shared instance returned by create; it is assigned only while initialed is still false.
     */
    private static ADFGridAuthenticator INST = null;
    private static AtomicBoolean initialed = new AtomicBoolean(false);

    @Override
    public void init(Properties properties, LogWriter logWriter, LogWriter logWriter1) throws AuthenticationFailedException {
    }


    /**
     * verify must run before anything else because it strips the signature entry from the caller's
     * properties. A service-account match replaces the userId principal with one named after the
     * service account. If the properties yield no roles, every role branch is skipped and the call
     * falls through to the error.
     */
    @Override
    public Principal authenticate(Properties properties, DistributedMember distributedMember) throws AuthenticationFailedException {
        verify(properties);
        String userName = properties.getProperty("userId");
        UsernamePrincipal_v3 principal = new UsernamePrincipal_v3(userName);

        //allow for gateway and client.
        if (isGateWayClientCache(properties, distributedMember)) {
            principal.setRoles(Sets.newHashSet("_ANONYMOUS_"));
            return principal;
        }
        //start to check the authentication for server side.
        boolean needAuth = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.GRID_AUTHENTICATION_ENABLED);
        if (!needAuth) {
            LogUtil.getAuditLog().debug("DataStore Authentication Disabled. ");
            return principal;
        }
        //service account(machine account) check;
        String machineName = properties.getProperty("security-service-account-username", "");
        String machinePwd = properties.getProperty("security-service-account-password", "");
        LogUtil.getAuditLog().info("DataStore Authentication Start. username={}, For Client:{}", userName, distributedMember);
        // A non-null result, even an empty set, means the service-account login produced a
        // privilege; if either the name or the password is empty, the result is null and the
        // end-user checks below run.
        Set<String> machineRoles = this.authenticate(machineName, machinePwd);
        if (machineRoles != null) {
            principal = new UsernamePrincipal_v3(machineName);
            //FOR MACHINE ACCOUNT, All passed.
            principal.setRoles(Sets.newHashSet("_ANY_ONE_"));
            principal.getRoles().addAll(machineRoles);
            LogUtil.getAuditLog().info("DataStore Authentication Success. Machine username/password.");
            return principal;
        }

        //FOR end user account check.
        Set<String> roles = SecUtils.getRolesFromProperties(properties);
        if (roles != null) {
            principal.setRoles(roles);
            if (SecUtils.hasSuperAdminRole(roles)) {
                LogUtil.getAuditLog().info("DataStore Authentication Success. As a super admin role.");
                //for super admin and manager role pass.
                return principal;
            }
            if (SecUtils.hasAnyManagerRole(roles)) {
                LogUtil.getAuditLog().info("DataStore Authentication Success. As a role manager role.");
                return principal;
            }
            if (SecUtils.hasAnyRegisterRole(roles)) {
                LogUtil.getAuditLog().info("DataStore Authentication Success. As a role register role.");
                //for register role pass.
                return principal;
            }
            //others checks.
            if(SecUtils.hasAnonymousRole(roles)){
                return principal;
            }

            GridAccessDecide gridAccessDecide = AccessDecideFactory.getAccessDecide(GridAccessDecide.class);
            if (gridAccessDecide.decide(roles, principal)) {
                LogUtil.getAuditLog().info("DataStore Authentication Success. grid authentication passed.");
                return principal;
            }
            // Reached only when no earlier role check matched and GridAccessDecide rejected; on a
            // master grid a holder of the any-one role is still let in.
            if (ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.AS_MASTER_GRID)) {
                if (SecUtils.hasAnyOneRole(roles)) {
                    //for master grid , any authenticated user can pass
                    LogUtil.getAuditLog().info("DataStore Authentication Success. As master grid, any authenticated user passed.");
                    return principal;
                }
            }
        }


        // roles can be null here when the properties carried none, and it is logged as it stands.
        LogUtil.getAuditLog().error("DataStore Authentication Error. with Roles[{}], username={}, For Client:{}", StringUtils.join(roles, ","), userName, distributedMember);


        throw new AuthenticationFailedException("DataStore Authentication Error.");
    }

    /**
     * Every call after the first returns the same instance, because INST is assigned only while
     * initialed is false and the flag is set right after.
     */
    public static Authenticator create() {
        if (!initialed.get()) {
            INST = new ADFGridAuthenticator();
        }
        initialed.set(true);
        return INST;
    }

    /**
     * Logs in through AuthTokenManager and returns the roles of the resulting session's privilege;
     * returns null when either value is empty or when the session has no privilege.
     */
    private Set<String> authenticate(String username, String password) {
        Set<String> roles = null;
        if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
            AuthInternalSession session = AuthTokenManager.login(username, password);
            AuthUserPrivilege userPrivilege = session.getUserPrivilege();
            if (userPrivilege != null) {
                roles = userPrivilege.getRoles();
            }
        }
        return roles;
    }

    @Override
    public void close() {
    }

    /**
     * Throws when the signature entry is missing or empty, or when it differs from one recomputed
     * over the remaining properties. The entry is removed before recomputing so the signature
     * itself is not part of the signed input; this changes the caller's Properties object.
     */
    private void verify(Properties p) {
        String signature = p.getProperty("_credential_signature_");
        if (StringUtils.isEmpty(signature)) {
            throw new AuthenticationFailedException("credential data verify failed.");
        }
        p.remove("_credential_signature_");
        String checkSignature = signature(p);
        if (!signature.equals(checkSignature)) {
            throw new AuthenticationFailedException("credential data verify failed.");
        }
    }

    /**
     * The signing key is this node's own configured service-account password, read from
     * ADFConfigHelper and not from the incoming properties.
     */
    private static String signature(Properties p) {
        return ADFClientCredentialInit.signature(p, ADFConfigHelper.getProperty("security-service-account-password", ""));
    }


    /**
     * True when this runtime is client-side, or when the remote member is in the adf_server or
     * adf_locator group and this grid is not the master. Example: a member in group adf_server
     * connecting to a non-master grid gets true; the same member connecting to a master grid gets
     * false and goes through the full checks.
     */
    private boolean isGateWayClientCache(Properties properties, DistributedMember distributedMember) {
        if (ADFRuntime.getRuntime().isClientSide()) {
            return true;
        }
        //peer system from the DataStore System. Allowed.
        List<String> memberGrups = distributedMember.getGroups();
        boolean fromServer = memberGrups.contains("adf_server") || memberGrups.contains("adf_locator");
        boolean isMaster = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.AS_MASTER_GRID);
        if (fromServer && !isMaster) {
            return true;
        }
        return false;
    }

}
