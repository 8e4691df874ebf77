/*
 * Configuration property keys for client pool behaviour, sending mode, session timeout, install
 * home and security account settings.
 */
package com.draledor.adf.grid.connector2;

public interface ADFConntionConstant {
	
	String CLIENT_POOL_SINGLEHOP = "client.pool.pr-singlehop";
	String CLIENT_SENDING_SERVER_MODE = "client.sending.server.mode";
	String CLIENT_POOL_TIMEOUT = "client.pool.timeout";
	/**
	 * The key text must match the configuration files exactly as spelled here.
	 */
	String CLIENT_POOL_RETRY = "client.pool.retry-attemps";
	String CLIENT_POOL_NULTIPLE_USER_ENABLED = "client.multiple.user.enabled";
	String CLIENT_LOCAL_SESSION_TIMEOUT = "client.local-session-timeout";
	String GS_HOME = "gs.home";
	String SECURITY_CLIENT_AUTH_INIT = "security-client-auth-init";
	String SECURITY_SERVICE_ACCOUNT_NAME = "security-service-account-username";
	String SECURITY_SERVICE_ACCOUNT_PASS = "security-service-account-password";
}
