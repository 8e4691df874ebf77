/*
 * Wraps an MBean server so that each operation call, attribute write, and MBean creation,
 * registration or unregistration first passes through authorize before the superclass delegates
 * it. When the grid-authentication flag is on, authorize builds a fresh AccessControl from the
 * class name given through setAccessControlKlass. It initialises that object with the caller's
 * UsernamePrincipal_v3 and the target, and turns a refusal into NotAuthorizedException. checkRead
 * and checkWrite do nothing, so reads are never checked. setAccessControlKlass must be called
 * before the first check made while the flag is on.
 */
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

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.security.auth.Subject;

import org.apache.logging.log4j.Logger;

/**
 * Checks JMX operation invocations, attribute writes, and MBean creation, registration and
 * unregistration against a configurable AccessControl when grid authentication is enabled.
 */
public class ManagementAccess extends MBeanServerAccessController {
    private Logger logger;
    /**
     * Loaded on first use and reused for later checks; only the Class is cached, never an
     * instance.
     */
    private Class accessControlClass;
    /**
     * Set through setAccessControlKlass; while it is still null, the first check made with the
     * flag on fails in Class.forName.
     */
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
        // Checked before delegation, so a refused call never reaches the MBean; params and
        // signature are handed to the AccessControl exactly as the client sent them.
        authorize(name, operationName, params, signature);
        return super.invoke(name, operationName, params, signature);
    }

    public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException,
            AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        // The Attribute is the only parameter and the signature is null; setAttributes below
        // passes the whole AttributeList the same way.
        authorize(name, "setAttribute", new Object[]{attribute}, null);
        super.setAttribute(name, attribute);
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
            throws InstanceNotFoundException, ReflectionException {
        authorize(name, "setAttributes", new Object[]{attributes}, null);
        return super.setAttributes(name, attributes);
    }

    public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException,
            InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
        // Every createMBean overload passes only the class name as a parameter, so constructor
        // arguments, signature and loader name are never shown to the AccessControl.
        authorize(name, "createMBean", new Object[]{className}, null);
        return super.createMBean(className, name);
    }

    public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
            MBeanException, NotCompliantMBeanException {
        authorize(name, "createMBean", new Object[]{className}, null);
        return super.createMBean(className, name, params, signature);
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
            MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        authorize(name, "createMBean", new Object[]{className}, null);
        return super.createMBean(className, name, loaderName);
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params,
            String[] signature) throws ReflectionException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        authorize(name, "createMBean", new Object[]{className}, null);
        return super.createMBean(className, name, loaderName, params, signature);
    }

    public ObjectInstance registerMBean(Object object, ObjectName name)
            throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
        // The object being registered is the only parameter the AccessControl sees.
        authorize(name, "registerMBean", new Object[]{object}, null);
        return super.registerMBean(object, name);
    }

    public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException {
        // Both params and signature reach the AccessControl as null here.
        authorize(name, "unregisterMBean", null, null);
        super.unregisterMBean(name);
    }

    /**
     * An invoked operation, or another write checked as an operation of that name on the MBean.
     */
    private void authorize(ObjectName name, String operationName, Object[] params, String[] signature) {
        // When the flag reads false, every call passes through with no check and no AccessControl
        // is created.
        if (ADFConfigHelper.getBoolean(ResourceConstants.AUTHENTICATOR_ENABLED)) {
            // A new AccessControl is built for each call, so the object carries no state from one
            // check to the next.
            AccessControl accessControl = getAccessControl();
            // init must precede authorizeOperation; the principal passed may be null if the
            // Subject holds no UsernamePrincipal_v3.
            accessControl.init(getUserPrincipal(), name, operationName);
            // NotAuthorizedException is unchecked, which lets it escape methods whose throws
            // clauses do not list it.
            if (!accessControl.authorizeOperation(name, operationName, params, signature)) {
                throw new NotAuthorizedException("jmx authoration error");
            }
        }
    }

    /**
     * No-op: access is checked in invoke and in the writes above.
     */
    @Override
    protected void checkWrite() {}
    /**
     * Also a no-op, so attribute reads, queries and other read calls reach the wrapped server
     * without any check.
     */
    @Override
    protected void checkRead() {}


    /**
     * Expects a Subject bound to the current access-control context and returns its first
     * UsernamePrincipal_v3, or null if it holds none; with several, set iteration order decides
     * which.
     */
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

    /**
     * Caches the loaded Class after the first success but builds a new instance each time. A
     * missing class, a missing or inaccessible no-argument constructor, or an abstract class is
     * logged and rethrown as GemFireConfigException.
     */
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
