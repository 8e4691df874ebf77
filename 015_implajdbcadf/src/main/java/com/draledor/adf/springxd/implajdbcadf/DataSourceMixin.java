/*
 * Spring XD module options that describe how to reach the database: driver class, JDBC URL, user
 * name, password, and the SSL keystore path and password. Each setter carries a ModuleOption
 * description, with the driver class and the password marked hidden. The properties mirror those
 * of ImpalaDriverManager, which turns them into a connection.
 */
package com.draledor.adf.springxd.implajdbcadf;

import org.springframework.xd.module.options.spi.ModuleOption;

public class DataSourceMixin {
	
	private String driverClassName = "com.cloudera.impala.jdbc4.Driver";
    /**
     * Holds only the base URL; ImpalaDriverManager appends the authentication, keystore and
     * credential settings to it.
     */
    private String JdbcUrl = "\"jdbc:impala://impala-dev.example:21050/ems_core\"";
    private String JdbcUserName = "user";
	private String JdbcUserPassword = "password";
	private String sslKeyStore = "/apps/keystore.jks";
	/**
	 * Both passwords are expected in the form Cryption.interpret reads, because
	 * ImpalaDriverManager passes them through that call before use.
	 */
	private String sslKeyStorePass ="keystorepass";
	
	
	public String getDriverClassName() {
		return driverClassName;
	}

	@ModuleOption(value = "The JDBC driver to use", hidden = true)
    public void setDriverClassName(String driverClassName) {
    	this.driverClassName =  driverClassName;
    
	}

	public String getJdbcUrl() {
		return JdbcUrl;
	}
	
	@ModuleOption("The JDBC URL for the database")
    public void setJdbcUrl(String jdbcUrl) {
    	this.JdbcUrl =  jdbcUrl;    
	}
	
	public String getJdbcUserName() {
		return JdbcUserName;
	}
	
	@ModuleOption("The JDBC username")
    public void setJdbcUserName(String jdbcUserName) {
    	this.JdbcUserName = jdbcUserName;
    }
	
	public String getJdbcUserPassword() {
		return JdbcUserPassword;
	}
    @ModuleOption(value = "The JDBC password", hidden = true)
    public void setJdbcUserPassword(String jdbcUserPassword) {
		this.JdbcUserPassword = jdbcUserPassword;
	}
    
    public String getSslKeyStore() {
		return sslKeyStore;
	}

		@ModuleOption("Set absolute path of EDL cert keystore file ")
    public void setSslKeyStore(String sslKeyStore) {
    	this.sslKeyStore =  sslKeyStore;
    
	}

    public String getSslKeyStorePass() {
		return sslKeyStorePass;
	}
	@ModuleOption("EDL cert keystore password")
    public void setSslKeyStorePass(String sslKeyStorePass) {
    	this.sslKeyStorePass =  sslKeyStorePass;
    
	}
	
    

}
