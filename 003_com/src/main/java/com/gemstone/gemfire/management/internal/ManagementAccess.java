package com.gemstone.gemfire.management.internal;

import com.gemstone.gemfire.GemFireConfigException;
import com.gemstone.gemfire.security.NotAuthorizedException;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.sun.jmx.remote.security.MBeanServerAccessController;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.security.auth.Subject;

import org.apache.logging.log4j.Logger;

/**
 * Checks JMX operation invocations against a configurable AccessControl
 * when grid authentication is enabled.
 */
public class ManagementAccess extends MBeanServerAccessController {
    private Logger logger;
    private Class accessControlClass;
    private String  accessControlKlass = null;

    public ManagementAccess(Logger logger) {
        this.logger  = logger;
    }

    public void setAccessControlKlass(String accessControlKlass) {
        this.accessControlKlass = accessControlKlass;
    }

    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
            throws InstanceNotFoundException,
            MBeanException, ReflectionException {
        logger.info("jmx opration: {}, signature:{}",operationName,signature);
        boolean authenticatorEnabled = ADFConfigHelper.getBoolean(ResourceConstants.AUTHENTICATOR_ENABLED);
        if(authenticatorEnabled) {
            AccessControl accessControl = getAccessControl();
            accessControl.init(getUserPrincipal(), name, operationName);
            if (!accessControl.authorizeOperation(name, operationName, params, signature)) {
                throw new NotAuthorizedException("jmx authoration error");
            }
        }
        return super.invoke(name, operationName, params, signature);
    }

    /**
     * No-op: access is checked per operation in invoke.
     */
    @Override
    protected void checkWrite() {}
    @Override
    protected void checkRead() {}


    private Principal getUserPrincipal(){
        AccessControlContext accessControlContext = AccessController.getContext();
        Subject subject = Subject.getSubject(accessControlContext);
        Set<Principal> userProcipalSet = subject.getPrincipals();
        if(userProcipalSet!=null && !userProcipalSet.isEmpty()){
            for(Principal principal : userProcipalSet){
                if(principal instanceof UsernamePrincipal_v3){
                    return principal;
                }
            }
        }
        return null;
    }

    private AccessControl getAccessControl(){
        if(accessControlClass == null ){
            try {
                accessControlClass = Class.forName(accessControlKlass);
            } catch (ClassNotFoundException e) {
                logger.error(e);
                throw new GemFireConfigException("Error while configuring accesscontrol for jmx resource", e);
            }
        }
        try {
            AccessControl accessControl = (AccessControl)accessControlClass.newInstance();
            return accessControl;
        } catch (InstantiationException e) {
            logger.error(e);
            throw new GemFireConfigException("Error while configuring accesscontrol for jmx resource", e);
        } catch (IllegalAccessException e) {
            logger.error(e);
            throw new GemFireConfigException("Error while configuring accesscontrol for jmx resource", e);
        }
    }
}
