/*
 * Static read helpers for view code. The list and map queries pass straight through to LocalQuery.
 * The get methods fetch one key's JSON string from the ADFService bean held by ADFContext, then
 * parse it with JsonObject. The max and maxRec methods ask LocalQuery for at most one row, sorted
 * descending on a field, and hand back that first row as a standalone Entry. Each lookup method
 * returns null when nothing usable comes back.
 */
package com.draledor.adf.grid.view.common;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.curation.LocalQuery;
import com.draledor.adf.grid.support.context.ADFContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

public final class AdfViewHelper{
	public static Entry<String, String> queryForObject(String path,String queryString,String field){
		return LocalQuery.queryForObject(path,queryString,null);
	}
	
	
	public static Entry<String, Map<String, Object>> queryForMap(String path, String queryString){
		return LocalQuery.queryForMap(path, queryString);
	}
	
	public static List<Entry<String, String>> queryForList(String path,String queryString){
			return queryForList(path,queryString,(String)null);
	}

	public static List<Entry<String, String>> queryForList(String path,String queryString,int topN){
		return queryForList(path,queryString,(String)null, topN);
	}
	
	public static List<Entry<String, String>> queryForList(String path,String queryString,String field){
		return LocalQuery.queryForList(path,queryString,field);
	}
	public static List<Entry<String, String>> queryForList(String path,String queryString,String field, int topN){
		return LocalQuery.queryForList(path,queryString,field, topN);
	}
	
	public static List<Entry<String, String>> queryForList(String path,String queryString, String field, int topN, String orderBys){
		return LocalQuery.queryForList(path,queryString,field, topN, orderBys);
	}
	/**
	 * A null or empty stored string returns null before any parsing. Otherwise the JSON is parsed
	 * and only the named field's value is returned.
	 */
	public static String     get(String path,String key,String field){
		ADFService  adfService = (ADFService) ADFContext.getBean(ADFService.class);
		String result =adfService.onPath(path).get(key);
		if(StringUtils.isEmpty(result))
				return null;
		JsonObject jsonObj=JsonObject.append(result);
		return jsonObj.getValue(field);
	}
	
	/**
	 * Same lookup as the three-argument get, but the whole parsed JSON object is returned as a
	 * map.
	 */
	public static Map<String, Object> get(String path,String key){
		ADFService  adfService = (ADFService) ADFContext.getBean(ADFService.class);
		String result =adfService.onPath(path).get(key);
		if(StringUtils.isEmpty(result))
				return null;
		JsonObject jsonObj=JsonObject.append(result);
		return jsonObj.toMap();
	}
	/**
	 * Projects and orders on the same field, so the returned value is the maximum of that field
	 * itself.
	 */
	public static Entry<String, String> max(String path,String queryString,String maxField){
		return max(path, queryString, maxField,maxField);
	}
	
	public static Entry<String, Map<String, Object>> maxRec(String path,String queryString,String maxfield){
    	
    	// The order string is built from the field name, so maxfield "ts" gives "ts desc" with
    	// topN 1. The single row returned then holds the largest ts.
    	List<Entry<String, String>>  list=LocalQuery.queryForList(path, queryString,null,1, maxfield+" desc");
    	if(list ==null || list.isEmpty())
    		return null;
    	
        Entry<String, String> entry=list.get(0);
    	if(entry ==null)
    		return null;
    	String result=entry.getValue();
    	if(StringUtils.isEmpty(result))
    		return null;
    	JsonObject jsonObj=JsonObject.append(result);
    	// Wraps the row key and its parsed map in a one-entry map, so a plain Entry can be
    	// returned without a custom Entry class.
    	Map<String,Map<String,Object>> m=new HashMap();
        m.put(entry.getKey(),jsonObj.toMap());
        return  m.entrySet().iterator().next();
    }
	
	/**
	 * The projection uses queryField and the ordering uses maxfield.
	 */
	public static Entry<String, String> max(String path,String queryString,String maxfield,String queryField){
    	
    	// Orders by maxfield but projects queryField. For example, maxfield "ts" with queryField
    	// "name" returns the name from the row with the largest ts.
    	List<Entry<String, String>>  list=LocalQuery.queryForList(path, queryString,queryField,1, maxfield+" desc");
    	if(list == null || list.size() == 0)
    		return null;
    	
        Entry<String, String> entry=list.get(0);
    	if(entry ==null)
    		return null;
    	String result=entry.getValue();
    	if(StringUtils.isEmpty(result))
    		return null;
    	// A one-entry map again serves only to produce a standalone Entry holding the key and the
    	// projected value.
    	Map<String,String> m=new HashMap();
        m.put(entry.getKey(),result);
        return  m.entrySet().iterator().next();
    }
}
