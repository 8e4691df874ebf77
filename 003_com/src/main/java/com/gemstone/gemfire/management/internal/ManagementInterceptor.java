/*
 * Serves as the JMX connection authenticator. When the grid-authentication flag is on, it turns
 * the client's credentials into Properties keyed by security-username and security-password. It
 * hands them to a GemFire Authenticator loaded from the class name given through
 * setAuthenticatorKlass, then wraps the returned principal in a read-only Subject. With the flag
 * off, authenticate returns null. The loaded authenticator class sits in a static field, so once
 * loaded it is shared by every instance.
 */
package com.gemstone.gemfire.management.internal;

import com.gemstone.gemfire.GemFireConfigException;
import com.gemstone.gemfire.internal.logging.LogService;
import com.gemstone.gemfire.security.Authenticator;
import com.draledor.adf.grid.support.system.ADFConfigHelper;

import java.security.Principal;
import java.util.Collections;
import java.util.Properties;

import javax.management.remote.JMXAuthenticator;
import javax.security.auth.Subject;

import org.apache.logging.log4j.Logger;

public class ManagementInterceptor implements JMXAuthenticator {

    public static final String USER_NAME = "security-username";
    public static final String PASSWORD = "security-password";

    private String authenticatorKlass = null;
    private static Class authenticatorClass = null;

    private Logger logger;


    public ManagementInterceptor(Logger logger) {
        this.logger = logger;
        LogService.getLogger().info("Starting management interceptor");
    }


    public Subject authenticate(Object credentials) {
        boolean authenticatorEnabled = ADFConfigHelper.getBoolean(ResourceConstants.AUTHENTICATOR_ENABLED);
        if(!authenticatorEnabled){
            return  null;
        }
        Properties credential = null;
        // A String[] is read as username then password, and a Properties object is copied whole;
        // any other type leaves credential null, and that null still goes to the authenticator.
        if (isUsernamePasswordPair(credentials)) {
            String[] aCredentials = (String[]) credentials;
            credential = getUsernamePasswordPairCredential(aCredentials);
        } else if (isPropertiesCredential(credentials)) {
            Properties aCredentials = (Properties) credentials;
            credential = getPropertiesCredential(aCredentials);
        }
        // A fresh Authenticator is created and initialised with these same credentials for each
        // connection, and its principal becomes the Subject's only principal.
        Principal principal = getAuthenticator(credential).authenticate(credential,null);
        // true makes the Subject read-only, and both credential sets are left empty.
        return new Subject(true, Collections.singleton(principal), Collections.EMPTY_SET,Collections.EMPTY_SET);
    }


    private Properties getUsernamePasswordPairCredential(String[] credentials){
        String username = null;
        String password = null;
        String[] aCredentials = credentials;
        // Needs at least two elements and ignores any extras; for example, the array {u, p} gives
        // security-username=u and security-password=p. A null element makes put throw, since
        // Properties rejects null values.
        username = aCredentials[0];
        password = aCredentials[1];
        Properties pr = new Properties();
        pr.put(USER_NAME,username);
        pr.put(PASSWORD,password);
        return pr;
    }

    private boolean isUsernamePasswordPair(Object credentials){
        if((credentials != null) && (credentials instanceof String[])){
            return true;
        }
        return false;
    }

    private Properties getPropertiesCredential(Properties properties){
        Properties pr = new Properties();
        // Copies the entries, so later changes to the client's object do not reach the copy given
        // to the authenticator.
        pr.putAll(properties);
        return pr;
    }

    private boolean isPropertiesCredential(Object credentials){
        if(credentials instanceof Properties){
            return true;
        }
        return false;
    }

    private Authenticator getAuthenticator(Properties credential) {
        // Static cache: the first successful load holds for every instance, so a later
        // setAuthenticatorKlass with another name has no effect once a class is loaded.
        if(authenticatorClass == null){
            try {
                authenticatorClass = Class.forName(authenticatorKlass);
            } catch (ClassNotFoundException e) {
                logger.error(e);
                throw new GemFireConfigException("Error while configuring accesscontrol for jmx resource", e);
            }
        }
        try {
            Authenticator authenticator = (Authenticator)authenticatorClass.newInstance();
            // init receives only the credentials; its other two arguments are null.
            authenticator.init(credential,null,null);
            LogService.getLogger().info("Returning resource authenticator " + authenticator);
            return authenticator;
        } catch (InstantiationException e) {
            logger.error(e);
            throw new GemFireConfigException("Error while configuring accesscontrol for jmx resource", e);
        } catch (IllegalAccessException e) {
            logger.error(e);
            throw new GemFireConfigException("Error while configuring accesscontrol for jmx resource", e);
        }
    }

    /**
     * Must be set before the first authenticate made with the flag on, unless another instance has
     * already loaded the class into the static field.
     */
    public void setAuthenticatorKlass(String authenticatorKlass) {
        this.authenticatorKlass = authenticatorKlass;
    }
}
