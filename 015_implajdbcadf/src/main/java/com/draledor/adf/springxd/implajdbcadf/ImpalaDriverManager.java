/*
 * Builds JDBC connections from plain string settings. getConnection first writes the SSL trust
 * store path and password into the JVM-wide system properties, then loads the driver class, then
 * connects with a URL that appends authentication mode 4, the keystore and the credentials to the
 * base URL. Both passwords pass through Cryption.interpret, and every setting must be set before
 * getConnection is called.
 */
package com.draledor.adf.springxd.implajdbcadf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import nyla.solutions.global.util.Cryption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class ImpalaDriverManager {
	private static final Logger logger = LoggerFactory.getLogger(ImpalaDriverManager.class);
	
	/**
	 * With the empty defaults, an unset driver class makes Class.forName fail, and getConnection
	 * reports that as a RuntimeException.
	 */
	String driverClassName = "";
	String jdbcUrl = "";
	String jdbcUserName = "";
	String jdbcUserPassword = "";
	String sslKeyStore ="";	
	String sslKeyStorePass ="";
	
    
	public Connection getConnection(){
		Connection conn = null;
		try{
			   initSSLProperies();
			   Class.forName(getDriverClassName());			   
			   conn = DriverManager.getConnection(getConnectionString());

		}catch(Exception ex){
			// Any failure, whether a missing driver class, an unreadable password or a refused
			// connection, is wrapped in an unchecked exception, so callers need not declare
			// SQLException.
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage(), ex);			
		}
		return conn;
		
	}
	
	public void initSSLProperies(){
		Properties systemProps = System.getProperties();
		// storing SSL trust store settings in the system properties
		Assert.notNull(getSslKeyStore());
		// These asserts reject only null; empty strings still reach the system properties.
		Assert.notNull(getSslKeyStorePass());
				
		systemProps.put("javax.net.ssl.trustStore",getSslKeyStore());
		systemProps.put("javax.net.ssl.trustStorePassword",Cryption.interpret(getSslKeyStorePass()));		
		// System properties are process-wide, so every other SSL client in the same JVM sees this
		// trust store too.
		System.setProperties(systemProps);		
	}
	
	public String getConnectionString(){
		String connectionString = new StringBuilder(getJdbcUrl())
				                 .append(";AuthMech=4;SSLKeyStore=")
				                 .append(getSslKeyStore())
				                 .append(";SSLKeyStorePwd=")
				                 .append(Cryption.interpret(getSslKeyStorePass()))
				                 .append(";UID=")
				                 .append(getJdbcUserName())
				                 .append(";PWD=")
				                 .append(Cryption.interpret(getJdbcUserPassword()))
				                 .toString();
		
		// Only the base URL is logged, so the decoded passwords in the full string stay out of the
		// log.
		logger.debug("connection URL :" + getJdbcUrl());
		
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
