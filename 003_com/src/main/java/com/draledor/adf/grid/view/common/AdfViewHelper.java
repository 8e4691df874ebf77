/*
 * Static read helpers over region data, in two styles. The oql methods run OQL through the query
 * service of the grid that owns the region path. The other methods ask ADFService for the first
 * page of up to 10 JSON string entries, parse the first entry, or each entry, with JsonObject, and
 * return either one field or the whole record as a map. Single results come back as a Map.Entry
 * built from a one-element HashMap. Empty results, empty values and query errors give null instead
 * of an exception.
 */
package com.draledor.adf.grid.view.common;

import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.Query;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.QueryService;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.client.api.PageResults;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.manager.MultipleUserSupporter;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

public final class AdfViewHelper {

	/**
	 * Gives the first row only; a PdxInstance row is converted to a map through PdxUtils, and any
	 * other row is returned as is. Gives null when the query failed or matched nothing.
	 */
	public static Object oqlQueryForObject(String path,String sql,Object[] params){
		List l = oqlQueryForList(path,sql,params);
		if(l != null && !l.isEmpty()){
				Object o = l.get(0);
				if(o instanceof PdxInstance){
					return PdxUtils.pdxToMap((PdxInstance) o);
				}
				else
					return o;
				
		}

		return null;
	}

	/**
	 * A null from a failed query passes through unchanged.
	 */
	public static List<Object> oqlQueryForList(String path,String sql,Object[] params){
		SelectResults rb = oqlQuery(path,sql,params);
		return rb == null ? null : rb.asList();
	}


	public static SelectResults oqlQuery(String path,String sql,Object[] params){
		// The path is mapped to a grid id so that the query runs against that grid's region
		// service rather than a fixed one.
		String gridId = RegionHelper.getGridIdByRegionPath(path);
		QueryService queryService = MultipleUserSupporter.getRegionService(gridId).getQueryService();
		Query query = queryService.newQuery(sql);
		// A null or empty array runs the query with no bind values; otherwise the array is bound
		// in order. Only the four checked query exceptions are logged and turned into null;
		// runtime exceptions still propagate.
		if(params == null || params.length == 0){
			try {
				SelectResults rb = (SelectResults) query.execute();
				return rb;
			} catch (FunctionDomainException | TypeMismatchException
					| NameResolutionException
					| QueryInvocationTargetException e) {
				LogUtil.getCoreLog().error("region query error:", e);
				return null;
			}
		}

		try {
			SelectResults rb =  (SelectResults) query.execute(params);
			return rb;
		} catch (FunctionDomainException | TypeMismatchException
				| NameResolutionException | QueryInvocationTargetException e) {
			LogUtil.getCoreLog().error("region query error:", e);
			return null;
		}

	}

	/**
	 * Only the first entry of the first page is used, paired with the given field read from its
	 * JSON. Gives null for no matches, a null entry or an empty value.
	 */
	public static Entry<String, String> queryForObject(String path,String queryString,String field) {
		ADFService adfService = ADFContext.getBean(ADFService.class);
		PageResults<String> pr = adfService.onPath(path).queryPage(queryString, 1, 10);
		if(pr == null || pr.getTotalCount() == 0) return null;
		List<Entry<String,String>> l = pr.getEntries();
		if(l == null || l.isEmpty()) return null;
		Entry<String,String> entry = l.get(0);
		if(entry == null) return null;
		String result = entry.getValue();
		if(StringUtils.isEmpty(result)) return null;
		// The one-element HashMap only serves to produce a Map.Entry holding the key and the
		// extracted value.
		JsonObject jsonObj = JsonObject.append(result);
		Map<String,String> m = new HashMap<String, String>();
		m.put(entry.getKey(), jsonObj.getValue(field));
		return m.entrySet().iterator().next();
	}

	/**
	 * Same lookup as queryForObject, but the entry's value is the whole JSON record as a map.
	 */
	public static Entry<String,Map<String,Object>> queryForMap(String path,String queryString) {
		ADFService adfService = ADFContext.getBean(ADFService.class);
		PageResults<String> pr = adfService.onPath(path).queryPage(queryString, 1, 10);
		if(pr == null || pr.getTotalCount() == 0) return null;
		List<Entry<String,String>> l = pr.getEntries();
		if(l == null || l.isEmpty()) return null;
		Entry<String,String> entry = l.get(0);
		if(entry == null) return null;
		String result = entry.getValue();
		if(StringUtils.isEmpty(result)) return null;
		JsonObject jsonObj = JsonObject.append(result);
		Map<String,Map<String,Object>> m = new HashMap<String, Map<String,Object>>();
		m.put(entry.getKey(), jsonObj.toMap());
		return m.entrySet().iterator().next();
	}

	public static List<Entry<String, String>> queryForList(String path,String queryString) {
		return queryForList(path,queryString, null);
	}

	/**
	 * Gives at most the 10 entries of the first page. With an empty field, they are returned raw;
	 * otherwise each one is reduced to key plus that field. Null entries are skipped, and entries
	 * with an empty value keep their key with a null value.
	 */
	public static List<Entry<String, String>> queryForList(String path,String queryString, String field) {
		ADFService adfService = ADFContext.getBean(ADFService.class);
		PageResults<String> pr = adfService.onPath(path).queryPage(queryString, 1, 10);
		if(pr == null || pr.getTotalCount() == 0) return null;
		List<Entry<String,String>> l = pr.getEntries();
		if(StringUtils.isEmpty(field)) return l;
		if(l == null || l.isEmpty()) return l;
		List<Entry<String,String>> resultList = new ArrayList<Entry<String,String>>();
		String value = null;
		Map<String,String> m = null;
		JsonObject jsonObj = null;
		for(Entry<String,String> entry : l){
			if(entry == null) continue;
			value = entry.getValue();
			m = new HashMap<String, String>();
			if(StringUtils.isEmpty(value)){
				m.put(entry.getKey(),null);
			}else{
				jsonObj = JsonObject.append(value);
				m.put(entry.getKey(), jsonObj.getValue(field));
			}
			resultList.add(m.entrySet().iterator().next());
		}
		return resultList;
	}

	/**
	 * Reads one key and gives a single field of its JSON, or null when the key has no value.
	 */
	public static String get(String path,String key,String field) {
		ADFService adfService = ADFContext.getBean(ADFService.class);
		String result = adfService.onPath(path).get(key);
		if(StringUtils.isEmpty(result)) return null;
		JsonObject jsonObj = JsonObject.append(result);
		return jsonObj.getValue(field);
	}

	public static Map<String,Object> get(String path,String key) {
		ADFService adfService = ADFContext.getBean(ADFService.class);
		String result = adfService.onPath(path).get(key);
		if(StringUtils.isEmpty(result)) return null;
		JsonObject jsonObj = JsonObject.append(result);
		return jsonObj.toMap();
	}

	/**
	 * Sorts on and returns the same field.
	 */
	public static Entry<String, String> max(String path,String queryString, String maxField) {
		return (Entry<String, String>) max(path,queryString,maxField, maxField);
	}

	/**
	 * Appends " desc" to the field and passes it to queryPage with the query, so the first entry
	 * is taken as the top record. With maxfield "seq", the string passed is "seq desc".
	 */
	public static Entry<String,Map<String,Object>> maxRec(String path,String queryString, String maxfield) {
		ADFService adfService = ADFContext.getBean(ADFService.class);
		PageResults<String> pr = adfService.onPath(path).queryPage(queryString, maxfield + " desc", 1, 10);
		if(pr == null || pr.getTotalCount() == 0) return null;
		List<Entry<String,String>> entries = pr.getEntries();
		if(entries == null || entries.isEmpty()) return null;
		Entry<String,String> entry = entries.get(0);
		if(entry == null) return null;
		String result = entry.getValue();
		if(StringUtils.isEmpty(result)) return null;
		JsonObject jsonObj = JsonObject.append(result);
		Map<String,Map<String,Object>> m = new HashMap<String, Map<String,Object>>();
		m.put(entry.getKey(), jsonObj.toMap());
		return m.entrySet().iterator().next();
	}

	/**
	 * Ranks by maxfield but returns queryField from the top record. For example, max(path, q,
	 * "updated", "id") gives that record's key with its id value.
	 */
	public static Entry<String, String> max(String path,String queryString,String maxfield,String queryField) {
		ADFService adfService = ADFContext.getBean(ADFService.class);
		PageResults<String> pr = adfService.onPath(path).queryPage(queryString, maxfield + " desc", 1, 10);
		if(pr == null || pr.getTotalCount() == 0) return null;
		List<Entry<String,String>> entries = pr.getEntries();
		if(entries == null || entries.isEmpty()) return null;
		Entry<String,String> entry = entries.get(0);
		if(entry == null) return null;
		String result = entry.getValue();
		if(StringUtils.isEmpty(result)) return null;
		JsonObject jsonObj = JsonObject.append(result);
		Map<String,String> m = new HashMap<String, String>();
		m.put(entry.getKey(), jsonObj.getValue(queryField));
		return m.entrySet().iterator().next();
	}
}
