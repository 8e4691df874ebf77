/*
 * Holds a static, mutable set of type names, filled once when the class loads.
 */
package com.draledor.adf.connector.adf.function;

import java.util.HashSet;
import java.util.Set;

public class AggeratorUtils {
	
	public static Set<String> supportedTypes = new HashSet<>();
	
	static{
		supportedTypes.add("");
	}

}
