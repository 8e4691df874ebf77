/*
 * Records, per path, whether Solr operations apply. A path never set answers true, and an empty or
 * null path answers false before the map is consulted.
 */
package com.draledor.adf.grid.support.management.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public final class BatchHelper {
	
	private static final Map<String,Boolean> OPSOLR_PATH = new ConcurrentHashMap<String, Boolean>();
	
	public static boolean isOpSolr(String path){
		if(StringUtils.isEmpty(path)){
			return false;
		}
		if(!OPSOLR_PATH.containsKey(path)){
			return true;
		}
		return OPSOLR_PATH.get(path);
	}
	
	public static void opSolr(String path, boolean isOp){
		OPSOLR_PATH.put(path, isOp);
	}

}
