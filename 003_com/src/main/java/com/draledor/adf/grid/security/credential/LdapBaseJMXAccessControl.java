/*
 * Authorizes JMX operations for the principal set by init. authorizeOperation grants access, in
 * order, to super-admin roles, to manager roles, and to any MBean whose object name does not start
 * with "GemFire:". Only GemFire MBeans requested by other users go to MBeanAccessDecide, and the
 * outcome is written to the audit log with the user's roles.
 */
package com.draledor.adf.grid.security.credential;

import com.gemstone.gemfire.management.internal.AccessControl;
import com.gemstone.gemfire.security.NotAuthorizedException;
import com.google.common.collect.Maps;
import com.draledor.adf.grid.security.decide.AccessDecideFactory;
import com.draledor.adf.grid.security.decide.MBeanAccessDecide;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.security.Principal;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;

public class LdapBaseJMXAccessControl implements AccessControl {

    private String userName = null;
    private Set<String> userRoles = null;
    private Map<ObjectName, String[]> memberMbeanNameAccessControl = Maps.newHashMap();
    private UsernamePrincipal_v3 userPrincipal = null;

    /**
     * Matches the whole object name string: for example "GemFire:type=Member,member=m1" matches
     * and "java.lang:type=Memory" does not.
     */
    private Pattern gemfireObjectNamePattern = Pattern.compile("^GemFire:.*");

    /**
     * Only a UsernamePrincipal_v3 fills the user fields; any other principal leaves them as they
     * were, which is null on a fresh instance.
     */
    @Override
    public void init(Principal principal, ObjectName name, String operationName) throws NotAuthorizedException {
        if (principal instanceof UsernamePrincipal_v3) {
            userPrincipal = (UsernamePrincipal_v3) principal;
            userName = this.userPrincipal.getUserName();
            userRoles = this.userPrincipal.getRoles();
        }
    }

    @Override
    public boolean authorizeOperation(ObjectName name, String operationName, Object[] params, String[] signature) {
        boolean result = false;
        if (!result) {
            if (SecUtils.hasSuperAdminRole(this.userRoles)) {
                LogUtil.getAuditLog().info("JMX Invoked authorize successful as a super admin.");
                result = true;
            }
        }
        if (!result) {
            if (SecUtils.hasAnyManagerRole(this.userRoles)) {
                LogUtil.getAuditLog().info("JMX Invoked authorize successful as a role manager.");
                result = true;
            }
        }
        // The match is computed once and reused below; names outside the GemFire domain are
        // granted without consulting MBeanAccessDecide.
        Matcher matcher = gemfireObjectNamePattern.matcher(name.toString());
        if (!result) {
            if (!matcher.matches()) {
                result = true;
            }
        }
        if (!result) {
            if (matcher.matches()) {
                MBeanAccessDecide mBeanAccessDecide = AccessDecideFactory.getAccessDecide(MBeanAccessDecide.class);
                result = mBeanAccessDecide.decide(userPrincipal, name, operationName, params);
            }
        }
        if (result) {
            LogUtil.getAuditLog().info("JMX Invoked authorize successful with roles={}", StringUtils.join(this.userRoles, ","));
        } else {
            LogUtil.getAuditLog().info("JMX Invoked authorize unsuccessful with roles={}", StringUtils.join(this.userRoles, ","));
        }
        return result;
    }
}
