/*
 * Names of configuration keys for grid security: the switch for grid authentication, the JMX
 * authorizer, authenticator and command-interceptor class settings, and the client-side settings.
 */
package com.gemstone.gemfire.management.internal;

public class ResourceConstants {

  /**
   * Read through ADFConfigHelper on each authorize and authenticate call, so changing it takes
   * effect without new instances.
   */
  public static final String AUTHENTICATOR_ENABLED  = "security.grid.authenticate.enabled";

  public static final String RESORUCE_AUTH_ACCESSOR  = "security-jmx-resource-auth-accessor";
  public static final String RESORUCE_AUTHENTICATOR = "security-jmx-resource-authenticator";
  /**
   * Looked up in the distribution config when a CommandsInterceptorAgent is constructed.
   */
  public static final String RESORUCE_COMMANDS_INTERCEPTOR  = "security-command-interceptor";

  public static final String JMX_CLIENT_INITIAL = "security-jmx-client-auth-init";
  public static final String POOL_CLIENT_INITIAL = "security-client-auth-init";
  public static final String POOL_CLIENT_AUTHENTICATOR  = "security-client-authenticator";
  public static final String POOL_CLIENT_ACCESSOR = "security-client-accessor";

}
