/*
 * Declares the two build steps, XML and Java code, each returning a boolean result.
 */
package com.draledor.adf.curation.schema;

public interface Customize {
	boolean builderCEXml() ;
	boolean builderCEJavaCode() ;
}
