/*
 * Standalone program that opens one connection to an Impala database, runs several full-table
 * selects and prints each result set object rather than its rows. It sets the JVM-wide SSL trust
 * store properties before loading the driver, then builds the connection URL inline with the same
 * keystore, user and password parts that ImpalaDriverManager appends from configuration.
 */
package com.draledor.adf.springxd.implajdbcadf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import nyla.solutions.global.util.Cryption;

public class ConnectImpala {
	public static void main(String[] args) throws Exception {
		
		Properties systemProps = System.getProperties();
		String keySsl = "C:/devuser/git-project/atom/job-edl-impalajdbc-adf/src/main/resources/config/ssl/combinedtrust.jks";
		// The trust store must be in the system properties before the driver opens its SSL
		// connection; Cryption.interpret turns the stored value into the password text.
		systemProps.put("javax.net.ssl.trustStore",keySsl);
		systemProps.put("javax.net.ssl.trustStorePassword", Cryption.interpret("{cryption}83 -75 98 -88 84 -52 35 36 18 114 -121 -11 13 49 -23 74"));		
		System.setProperties(systemProps);
		
		// Loading the driver class registers it with DriverManager, so the jdbc:impala URL below
		// can be resolved.
		Class.forName("com.cloudera.impala.jdbc4.Driver");
		Connection conn = DriverManager.getConnection("jdbc:impala://impala-prod.example:21050/ems_core;AuthMech=4;SSLKeyStore="+keySsl+";SSLKeyStorePwd="+Cryption.interpret("{cryption}83 -75 98 -88 84 -52 35 36 18 114 -121 -11 13 49 -23 74")+";UID=svcuser@CORP.EXAMPLE;PWD="+Cryption.interpret("{cryption}-108 46 -24 -110 -36 -55 -104 7 74 37 86 -2 -52 104 -41 60"));
		Statement st = conn.createStatement();		
		String sql = "select * from ems_m_mdm_materials_42";
		ResultSet rs = st.executeQuery(sql);
		System.out.println(rs);
		
		sql = "select * from ems_f_mdm_material_types";
		// Running a new query on the same statement closes the previous result set, so only the
		// latest one is open.
		rs = st.executeQuery(sql);
		System.out.println(rs);
		
		sql = "select * from ems_f_mdm_material_groups";
		rs = st.executeQuery(sql);
		System.out.println(rs);
		
		sql = "select * from ems_f_mdm_units";
		rs = st.executeQuery(sql);
		System.out.println(rs);
		
		sql = "select * from ems_f_z_source_systems";
		rs = st.executeQuery(sql);
		System.out.println(rs);

	}

}
