/*
 * Holds the JSON field names used in model, policy, view and security documents. It also provides
 * small helpers that parse JSON text into maps, lists and arrays, or turn model and region names
 * into paths under the /view/ prefix. The array helpers log parse failures and return null rather
 * than throwing, so callers must handle a null result.
 */
package com.draledor.adf.grid.security.utils;

import com.google.common.collect.Maps;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SecJsonUtils {
    
    /**
	 * api-field model
	 */
	public static String APITYPE_MODEL = "model";
	public static String APITYPE_POLICY = "policy";
	
	/**
	 * policy-field field
	 */
	// adgroups
	public static String POLICY_ADGROUPS = "adGroups";
	public static String POLICY_ITEMS = "items";
	public static String POLICY_ITEMS_ATTRIBUTE = "attribute";
	public static String POLICY_ITEMS_ENTITIY = "entity";
	public static String POLICY_ITEMS_LEVEL = "level";
	public static String POLICY_ITEMS_NAME = "name";
	public static String POLICY_NAME = "name";
    public static String POLICY_ENTITY = "ENTITY";
    public static String POLICY_ATTRIBUTE = "ATTRIBUTE";
	
	public static String POLICY_ITEMS_RIGHT = "right";
	public static String POLICY_ITEMS_VIRTUALREGION = "virtualRegion";
	public static String POLICY_ITEMS_COLUMN = "column";

	public static String POLICY_ITEMS_MASKPATTERN = "maskPattern";
	
	public static String POLICY_ITEMS_TYPE_REGION = "REGION";
	public static String POLICY_ITEMS_TYPE_COLUMN = "COLUMN";
	public static String POLICY_ITEMS_TYPE = "type";
	
    /**
     * model-field field
     */
	public static String MODEL_NAME = "modelName";
	public static String MODEL_VREGIONS = "virtualRegions";
	public static String MODEL_VREGIONS_NAME = "name";
    public static String MODEL_POLICY_DELFLAG = "deleteFlag";    	
	
	public static String MODEL_VREGIONS_UNION = "union";
	public static String MODEL_VREGIONS_UNION_ATTR = "attributes";
	public static String MODEL_VREGIONS_UNION_ATTR_NAME = "name";
	public static String MODEL_VREGIONS_UNION_ATTR_PK = "pk";
	public static String MODEL_VREGIONS_UNION_ATTR_REGION = "region";
	public static String MODEL_VREGIONS_UNION_ATTR_REGIONCOLUMN = "regionColumn";
	public static String MODEL_VREGIONS_UNION_ATTR_TYPE = "type";
	public static String MODEL_VREGIONS_UNION_MAPPING = "mappings";
	public static String MODEL_VREGIONS_UNION_REGIONS = "regions";	
	
	/**
	 * view-field field
	 */
	public static String VIEW_NAME = "viewname";
	public static String VIEW_COLUMNS = "columns";
	public static String VIEW_UNIONS = "unions";
	public static String VIEW_COLUMNS_MAPPING = "columns_mapping";
	public static String VIEW_RAW_REGIONS = "rawregions";
	/**
	 * security-field field
	 */
	public static String SECURITY_ADGROUPS = "adGroups";
	public static String SECURITY_ROLE_NAME = "name";
	
	public static String SECURITY_ITEMS = "items";
	public static String SECURITY_GROUPS = "groups";
	public static String SECURITY_HIDE = "HIDE";
	public static String SECURITY_READ = "ALLOW_R";
	public static String SECURITY_WRITE = "ALLOW_RW";
	public static String SECURITY_MASK = "MASK";
	
	//the flag of region
	private static final String HOST_REGION_PREFIX = "/view/";
	
	public static void main(String [] args){
		
	}
	
	/**
	 * convert json-string to map
	 * @param strJson
	 * @return map
	 */
	public static Map<String, Object> parseJsonStrToMap(String strJson) {
		
		JsonObject jo =JsonObject.append(strJson);
        return jo.toMap();
	}
	/**
	 * parse json to list of maps
	 * @param strJson
	 * @return
	 */
	public static List<Map<String, Object>> parseJsonToListMap(String strJson) {
		
		// The raw List.class target means element types are not checked here; each element is
		// whatever JsonUtils produced for that JSON value.
		List<Map<String,Object>> list = 	JsonUtils.jsonToObject(strJson, List.class);
        return list; 
 	}

	/**
	 * parse json to list of strings
	 * @param strJson
	 * @return
	 */
	public static List<String> parseJsonToListString(String strJson) {
		
		// As above, nothing here checks that the elements are strings.
		List<String> list = 	JsonUtils.jsonToObject(strJson, List.class);
        return list;
 	}
	
	/**
	 * get array by key of json-string
	 * @param jsonStr
	 * @param jsonkey
	 * @return
	 */
	public static JSONArray parseStrToJsonArray(String jsonStr, String jsonkey) {
		
		JSONArray jsonArray = null ;
		// Invalid JSON, a missing key, or a value that is not an array raises JSONException, which
		// is logged and becomes a null return.
		try{
			JSONObject jo = new JSONObject(jsonStr);
			jsonArray  = jo.getJSONArray(jsonkey);
		 
		} catch (JSONException e) {
			LogUtil.getCoreLog().error("Security Json utils parseStrToJsonArray error:",e);
		}
		return jsonArray;
		
	}
	
	public static JSONArray getJsonArrayFromJsonObject(JSONObject jo, String jsonkey) {
		
		JSONArray jsonArray = null ;
		try{
		 
			// jo must be non-null. Lookup failures are handled the same way as in
			// parseStrToJsonArray.
			jsonArray  = jo.getJSONArray(jsonkey);
		 
		} catch (JSONException e) {
			LogUtil.getCoreLog().error("Security Json utils parseStrToJsonArray error:",e);
		}
		return jsonArray;
		
	}
	/**
	 * get value of key for json-string
	 * @param jsonStr
	 * @param jsonKey
	 * @return
	 */
	public static String getValueByKey(String jsonStr, String jsonKey) {
		
		JsonObject jo = JsonObject.append(jsonStr);
		return jo.getValue(jsonKey);
		
	}
	/**
	 * get model/region
	 * @param obj
	 * @return
	 */
	public static String getViewPath(Object obj){
		// obj must be non-null because toString is called on it. Only the last dot-separated
		// segment is kept, so "sales.Order" becomes "/view/Order"; an empty string yields an empty
		// path.
		String vRegionName = obj.toString();
		if(StringUtils.isNotEmpty(vRegionName)){
			String [] ss = vRegionName.split("\\.");
			return HOST_REGION_PREFIX+ss[ss.length-1];
		}
		return "";
	}
	/**
	 * get model-region path
	 * @param modelName
	 * @return
	 */
	public static String getViewPathNew(String modelName){
		// The TreeMap removes duplicate segments and orders the rest by natural String order,
		// which puts upper-case before lower-case, and the kept segments are joined with no
		// separator. For example, "com.model.sales.Order" drops "com" and "model", leaving Order
		// and sales, which gives "/view/Ordersales".
		TreeMap<String, String> tmap = Maps.newTreeMap();
		
		if(StringUtils.isNotEmpty(modelName)){
			String [] ss = modelName.split("\\.");
			for(String item:ss){
				tmap.put(item, item);
			}
			
			//remove useless
			tmap.remove("com");
			tmap.remove("jnj");
			tmap.remove("model");
			tmap.remove("braintribe");
			tmap.remove("custom");
			tmap.remove("enterprise");			
			return HOST_REGION_PREFIX + String.join("", tmap.keySet());
		}
		return "";
	}
	
	/**
	 * get model name
	 * @param modelName
	 * @return
	 */
	public static String[] getModelName(String modelName) {
		
		if(StringUtils.isNotEmpty(modelName)){
			
			// Names are split on commas without trimming, so "a, b" gives "a" and " b". A null or
			// empty input returns null, not an empty array.
			String [] ss = modelName.split(",");
			
			return ss;
		}
		return null;
	}
}
