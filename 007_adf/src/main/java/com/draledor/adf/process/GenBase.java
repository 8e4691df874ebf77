package com.draledor.adf.process;

import com.draledor.adf.util.PropertiesUtil;

import org.apache.velocity.VelocityContext;

/**
 * 
 * Generate Base
 *
 */
public class GenBase {
	
	/**
	 * The object of VelocityConext
	 */
	protected static VelocityContext context = new VelocityContext();
	
	/**
	 * The object of {@link PropertiesUtil}
	 */
	protected static PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();
	static {
		// Both files load into the one shared PropertiesUtil instance before any subclass reads a
		// key.
		propertiesUtil.loadPropertyFile("velocity.properties");
		propertiesUtil.loadPropertyFile("test.properties");
	}
}
