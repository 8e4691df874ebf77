/*
 * Authenticates JMX connections and returns a UsernamePrincipal_v3. authenticate tries four
 * sources in turn: the security-username and security-password pair, the service-account pair, a
 * bare userId entry, and finally a fixed anonymous principal. A pair that is present is checked
 * through an AuthTokenManager login, and a failed login throws at once instead of falling through
 * to the next source. The chosen principal is accepted when it holds super-admin, manager or
 * anonymous roles, or when GridAccessDecide accepts it; otherwise authentication fails.
 */
package com.draledor.adf.grid.security.credential;

import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.security.AuthenticationFailedException;
import com.gemstone.gemfire.security.Authenticator;
import com.google.common.collect.Sets;
import com.draledor.adf.grid.auth.AuthTokenManager;
import com.draledor.adf.grid.auth.exception.AuthException;
import com.draledor.adf.grid.auth.impl.AuthSessionContextHelper;
import com.draledor.adf.grid.auth.impl.AuthUserPrivilege;
import com.draledor.adf.grid.security.decide.AccessDecideFactory;
import com.draledor.adf.grid.security.decide.GridAccessDecide;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.security.Principal;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LdapBaseJMXAuthenticator implements Authenticator {

    /**
     * Property keys read from the connection credentials for the end-user login.
     */
    public static final String USER_NAME = "security-username";
    public static final String PASSWORD = "security-password";

    @Override
    public void init(Properties properties, LogWriter logWriter, LogWriter logWriter2) throws AuthenticationFailedException {
    }

    @Override
    public Principal authenticate(Properties properties, DistributedMember distributedMember) throws AuthenticationFailedException {
        String userAccount = properties.getProperty(USER_NAME);
        String userCredential = properties.getProperty(PASSWORD);

        UsernamePrincipal_v3 principal = null;


        // principal is always null at this point, so the user pair is always tried first.
        if (principal == null) {
            principal = getPrincipalByUsernamePasswordPair(userAccount,userCredential);
        }
        // Reached only when the user name or password was empty, since a rejected login has
        // already thrown inside getPrincipalByUsernamePasswordPair.
        if (principal == null) {
            //service account;
            String machineAccount = properties.getProperty("security-service-account-username", "");
            String machineCredential = properties.getProperty("security-service-account-password", "");
            principal = getPrincipalByUsernamePasswordPair(machineAccount,machineCredential);
        }
        if (principal == null) {
            principal = getPrincipalByCredentials(properties);
        }
        // With no usable credentials at all, the caller becomes "anonymous" with the _ANONYMOUS_
        // role, so a null principal never reaches the role checks below.
        if (principal == null) {
            principal = getAnonymousPrincipal();
        }

        Set<String> userRoles = principal.getRoles();
        if (SecUtils.hasSuperAdminRole(userRoles)) {
            //for super admin and manager role pass.
            return principal;
        }
        if (SecUtils.hasAnyManagerRole(userRoles)) {
            return principal;
        }

        if (SecUtils.hasAnonymousRole(userRoles)) {
            return principal;
        }

        // Only principals that passed none of the role shortcuts reach this decision; a rejection
        // is logged and turned into AuthenticationFailedException.
        GridAccessDecide gridAccessDecide = AccessDecideFactory.getAccessDecide(GridAccessDecide.class);
        if (gridAccessDecide.decide(userRoles, principal)) {
            LogUtil.getAuditLog().info("JMX Authentication Successful username={} roles={}. no right for cluster. For Client:{}", userAccount, StringUtils.join(principal.getRoles(), ","), distributedMember);
            return principal;
        } else {
            LogUtil.getAuditLog().info("JMX Authentication error username={} roles={}. no right for cluster. For Client:{}", userAccount, StringUtils.join(principal.getRoles(), ","), distributedMember);
            throw new AuthenticationFailedException("authentication error. no right for cluster");
        }
    }

    @Override
    public void close() {
    }


    private UsernamePrincipal_v3 getAnonymousPrincipal() {
        UsernamePrincipal_v3 principal = new UsernamePrincipal_v3("anonymous");
        principal.setRoles(Sets.newHashSet("_ANONYMOUS_"));
        return principal;
    }

    /**
     * Returns null when userId is absent or empty, which lets authenticate fall back to the
     * anonymous principal.
     */
    private UsernamePrincipal_v3 getPrincipalByCredentials(Properties credentials) {
        String username = credentials.getProperty("userId");
        if (StringUtils.isNotEmpty(username)) {
            // a user id given without a password is not verified, so it only carries anonymous rights
            UsernamePrincipal_v3 principal = new UsernamePrincipal_v3(username);
            principal.setRoles(Sets.newHashSet("_ANONYMOUS_"));
            return principal;
        }
        return null;
    }

    /**
     * Returns null when either value is empty, so the caller moves on to the next source.
     * Otherwise the principal starts as _ANONYMOUS_. After a successful login it is reset to
     * _ANY_ONE_ plus the privilege's roles, so for example roles {ops} give {_ANY_ONE_, ops}. An
     * AuthException becomes AuthenticationFailedException carrying its message.
     */
    private UsernamePrincipal_v3 getPrincipalByUsernamePasswordPair(String userAccount,String userCredential) {
        if (StringUtils.isNotEmpty(userAccount) && StringUtils.isNotEmpty(userCredential)) {
            UsernamePrincipal_v3 principal = new UsernamePrincipal_v3(userAccount);
            principal.setRoles(Sets.newHashSet("_ANONYMOUS_"));
            try {
                AuthTokenManager.login(userAccount,userCredential);
                //login success
                //get privilege.
                principal.setRoles(Sets.newHashSet("_ANY_ONE_"));
                // The privilege is read through AuthSessionContextHelper's thread-local session,
                // on the same thread as the login just above, and not from the value that login
                // returns.
                AuthUserPrivilege userPrivilege = AuthSessionContextHelper.getTlSession().getUserPrivilege();
                Set<String> authenticateRoles = userPrivilege.getRoles();
                principal.getRoles().addAll(authenticateRoles);
                return principal;
            } catch (AuthException e) {
                LogUtil.getAuditLog().info("authentication error username={} message={}",userAccount, e.getMessage());
                throw new AuthenticationFailedException("authentication error. "+e.getMessage());
            }
        }else {
            return null;
        }
    }
}
