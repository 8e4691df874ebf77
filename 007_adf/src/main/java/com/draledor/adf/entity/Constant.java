package com.draledor.adf.entity;

/**
 * 
 * All the constant
 *
 */
public interface Constant {
	/**
	 * These are property keys looked up through PropertiesUtil, not the values themselves.
	 */
	final String FEATURE_PATH = "feature.path";
	final String FILE_ENCODING = "file.encoding";
	final String FEATURE_PROJECT = "feature.project";
	final String FEATURE_JAR = "feature.jar";

	/**
	 * Keys of deploy.properties that the Spring XD client (006_adf) connects with.
	 */
	final String XD_URL = "xd.url";
	final String XD_USER = "xd.user";
	final String XD_PASSWORD = "xd.password";
}
