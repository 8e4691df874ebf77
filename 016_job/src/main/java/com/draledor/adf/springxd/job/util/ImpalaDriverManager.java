/*
 * Opens JDBC connections for a configured driver class and URL, using one key store both as the
 * JVM-wide trust store and inside the connection string. getConnection first sets the trust-store
 * system properties, then loads the driver class by name and connects with the string from
 * getConnectionString; any failure is logged and rethrown unchecked. All settings start as empty
 * strings and are filled through the setters before use.
 */
package com.draledor.adf.springxd.job.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class ImpalaDriverManager {

	private static final Logger logger = LoggerFactory
			.getLogger(ImpalaDriverManager.class);

	String driverClassName = "";
	String jdbcUrl = "";
	String jdbcUserName = "";
	String jdbcUserPassword = "";
	String sslKeyStore = "";
	String sslKeyStorePass = "";
	
	
	
	/**
	 * Each call reapplies the system properties, so a changed key store takes effect for the whole
	 * JVM. Checked failures, including ClassNotFoundException for a wrong driver name, surface as
	 * RuntimeException with the cause kept.
	 */
	public Connection getConnection() {
		Connection conn = null;
		try {
			// Point the JVM trust store at the configured key store
			initSSLProperies();
			Class.forName(getDriverClassName());
			conn = DriverManager.getConnection(getConnectionString());
			return conn;
		} catch (Exception ex) {
			logger.error("Connect impala failed", ex);
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * The notNull checks reject only null; the fields default to empty strings, which pass. System
	 * properties are process-wide, so these settings are visible to every component in the JVM.
	 */
	public void initSSLProperies() {
		Properties systemProps = System.getProperties();
		Assert.notNull(getSslKeyStore());
		Assert.notNull(getSslKeyStorePass());
		systemProps.put("javax.net.ssl.trustStore", getSslKeyStore());
		systemProps.put("javax.net.ssl.trustStorePassword", getSslKeyStorePass());
		System.setProperties(systemProps);
	}
	
	
	/**
	 * Appends AuthMech=4, the key store, its password, the user and the password as
	 * semicolon-separated pairs after the URL, e.g. URL u gives
	 * u;AuthMech=4;SSLKeyStore=ks;SSLKeyStorePwd=p;UID=n;PWD=w. Only the bare URL is logged.
	 */
	public String getConnectionString() {
		final String connectionString =
                new StringBuilder(this.getJdbcUrl())
                        .append(";AuthMech=4")
                        .append(";SSLKeyStore=").append(this.getSslKeyStore())
                        .append(";SSLKeyStorePwd=").append(this.getSslKeyStorePass())
                        .append(";UID=").append(this.getJdbcUserName())
                        .append(";PWD=").append(this.getJdbcUserPassword())
                        .toString();
		logger.error("connection String :" + this.getJdbcUrl());
		return connectionString;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getJdbcUserName() {
		return jdbcUserName;
	}

	public void setJdbcUserName(String jdbcUserName) {
		this.jdbcUserName = jdbcUserName;
	}

	public String getJdbcUserPassword() {
		return jdbcUserPassword;
	}

	public void setJdbcUserPassword(String jdbcUserPassword) {
		this.jdbcUserPassword = jdbcUserPassword;
	}
	

	public String getSslKeyStore() {
		return sslKeyStore;
	}

	public void setSslKeyStore(String sslKeyStore) {
		this.sslKeyStore = sslKeyStore;
	}

	public String getSslKeyStorePass() {
		return sslKeyStorePass;
	}

	public void setSslKeyStorePass(String sslKeyStorePass) {
		this.sslKeyStorePass = sslKeyStorePass;
	}

	
}
