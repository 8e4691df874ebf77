/*
 * Static read helpers over grid regions. The oql methods run an OQL query through the query
 * service of the grid that owns the path and hand back a single row, a list or the raw results.
 * The other methods go through the ADFService bean: they fetch the first page of a query or one
 * key's JSON string, parse it with JsonObject, and return either one field or the whole document
 * as a map. The single-record methods take the first entry of that page and return it as a
 * one-element Map entry; each method returns null when nothing is found.
 */
package com.draledor.adf.curation.actors.remote;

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

public final class CurationViewHelper {
	
	
	/**
	 * Takes the first row only and turns a PdxInstance row into a map; other row types are
	 * returned as they are.
	 */
	public static Object oqlQueryForObject(String path, String sql, Object[] params){
		List<Object> l = oqlQueryForList(path,sql ,params);
		if(l==null || l.isEmpty()) return null;
		Object o = l.get(0);
		
		if(o instanceof PdxInstance){
			return PdxUtils.pdxToMap((PdxInstance)o);
		}
		
		return o;
	}
	
	public static List<Object> oqlQueryForList(String path, String sql, Object[] params){
		SelectResults rb = CurationViewHelper.oqlQuery(path,sql ,params);
		// A null result means the query failed and was logged by oqlQuery.
		if(rb == null) return null;
		return rb.asList();
	}
	
	/**
	 * The path only chooses the grid whose query service runs the statement, so the region queried
	 * is whatever the OQL text names. Query errors of the four listed kinds are logged and turned
	 * into null.
	 */
	public static SelectResults oqlQuery(String path, String sql, Object[] params){
		String gridId = RegionHelper.getGridIdByRegionPath(path);
		QueryService queryService = MultipleUserSupporter.getRegionService(gridId).getQueryService();
		
		Query query = queryService.newQuery(sql);
		
		// With null or empty params the query runs without bind arguments; otherwise params are
		// bound in order.
		if(params==null || params.length==0){
			try {
				return (SelectResults) query.execute();
			} catch (FunctionDomainException | TypeMismatchException | NameResolutionException | QueryInvocationTargetException e) {
				LogUtil.getCoreLog().error("region query error:", e);
				return null;
			}
		}
		
		
		try {
			return (SelectResults) query.execute(params);
		} catch (FunctionDomainException | TypeMismatchException | NameResolutionException | QueryInvocationTargetException e) {
			LogUtil.getCoreLog().error("region query error:", e);
			return null;
		}
	}
	
	/**
	 * Reads page 1 with a page size of 10, takes the first entry, and returns its key paired with
	 * one field of its JSON value. Returns null for an empty page, a null first entry or an empty
	 * value.
	 */
	public static Entry<String, String> queryForObject(String path, String queryString, String field) {
		ADFService adfService = ADFContext.getBean(ADFService.class);
		PageResults<String> pr = adfService.onPath(path).queryPage(queryString, 1, 10);
		if(pr==null || pr.getTotalCount()==0) return null;
		
		List<Entry<String, String>> l = pr.getEntries();
		if(l == null || l.isEmpty()) return null;

		Entry<String, String> entry = l.get(0);
		if(entry == null) return null;
		
		String result = entry.getValue();
		if(StringUtils.isEmpty(result)) return null;
		JsonObject jsonObj = JsonObject.append(result);
		
		Map<String, String> m = new HashMap<>();
		m.put(entry.getKey(), jsonObj.getValue(field));
		
		// The one-element HashMap exists only to produce a Map.Entry pairing the record key with
		// the field value.
		return m.entrySet().iterator().next();
	}
	
	
	/**
	 * Same lookup as queryForObject, but pairs the key with the whole JSON document turned into a
	 * map.
	 */
	public static Entry<String, Map<String, Object>> queryForMap(String path, String queryString) {
		ADFService adfService = ADFContext.getBean(ADFService.class);
		PageResults<String> pr = adfService.onPath(path).queryPage(queryString, 1, 10);
		if(pr==null || pr.getTotalCount()==0) return null;
		
		List<Entry<String, String>> l = pr.getEntries();
		if(l == null || l.isEmpty()) return null;

		Entry<String, String> entry = l.get(0);
		if(entry == null) return null;

		String result = entry.getValue();
		if(StringUtils.isEmpty(result)) return null;
		JsonObject jsonObj = JsonObject.append(result);
		
		Map<String, Map<String, Object>> m= new HashMap<>();
		m.put(entry.getKey(), jsonObj.toMap());
		
		return m.entrySet().iterator().next();
	}
	
	public static List<Entry<String, String>> queryForList(String path, String queryString) {
		return CurationViewHelper.queryForList(path, queryString, null);
	}
	
	/**
	 * Only the first page is read, so at most 10 entries come back. With no field, the page
	 * entries are returned unchanged. Otherwise each entry becomes key to field value: null
	 * entries are skipped, and entries with an empty value stay in the list with a null value.
	 */
	public static List<Entry<String, String>> queryForList(String path, String queryString, String field) {
		ADFService adfService = (ADFService)ADFContext.getBean(ADFService.class);
		PageResults<String> pr = adfService.onPath(path).queryPage(queryString, 1, 10);
		if(pr==null || pr.getTotalCount()==0) return null;
		
		List<Entry<String, String>> l = pr.getEntries();
		if(StringUtils.isEmpty(field))  return l;
		
		if(l == null || l.isEmpty()) return l;
		
		List<Entry<String, String>> resultList = new ArrayList<>();
		String value = null;
		Map<String, String> m = null;
		JsonObject jsonObj = null;
		
		for(Entry<String, String> entry : l){
			if(entry == null) continue;
			
			value = entry.getValue();
			
			m = new HashMap<>();
			if(StringUtils.isEmpty(value)) {
				m.put(entry.getKey(), null);
			}
			else{
				jsonObj = JsonObject.append(value);
				m.put(entry.getKey(), jsonObj.getValue(field));
			}
			
			resultList.add(m.entrySet().iterator().next());
		}
		
		return resultList;
	}
	
	/**
	 * Fetches one record's JSON by key and returns the named field, or null when the record is
	 * missing or empty.
	 */
	public static String get(String path, String key, String field) {
		ADFService adfService = (ADFService)ADFContext.getBean(ADFService.class);
		String result = adfService.onPath(path).get(key);
		if(StringUtils.isEmpty(result)) return null;
		JsonObject jsonObj = JsonObject.append(result);
		return jsonObj.getValue(field);
	}

	/**
	 * Fetches one record's JSON by key and returns it as a map, or null when it is missing or
	 * empty.
	 */
	public static Map<String, Object> get(String path, String key) {
		ADFService adfService = (ADFService)ADFContext.getBean(ADFService.class);
		String result = adfService.onPath(path).get(key);
		if(StringUtils.isEmpty(result)) return null;
		JsonObject jsonObj = JsonObject.append(result);
		return jsonObj.toMap();
	}

	public static Entry<String, String> max(String path, String queryString, String maxField){
		// Sorts on and returns the same field; for example, max(path, q, "price") gives the key of
		// the highest-priced match paired with its price.
		return CurationViewHelper.max(path, queryString, maxField, maxField);
	}
	
	
	/**
	 * Sorts the matches by maxfield descending, so the first entry of the page holds the largest
	 * value, and returns that record's key with the whole document as a map.
	 */
	public static Entry<String, Map<String, Object>> maxRec(String path, String queryString, String maxfield) {
		ADFService adfService = (ADFService)ADFContext.getBean(ADFService.class);
		PageResults<String> pr = adfService.onPath(path).queryPage(queryString, maxfield+" desc", 1, 10);
		
		if(pr==null || pr.getTotalCount()==0) return null;
		
		List<Entry<String, String>> entries = pr.getEntries();
		
		if(entries == null || entries.isEmpty()) return null;

		Entry<String, String> entry = entries.get(0);
		if(entry == null) return null;
		
		String result = entry.getValue();
		
		if(StringUtils.isEmpty(result)) return null;
		JsonObject jsonObj = JsonObject.append(result);
		
		Map<String, Map<String, Object>> m = new HashMap<>();
		m.put(entry.getKey(), jsonObj.toMap());
		
		return m.entrySet().iterator().next();
	}
	
	/**
	 * Sorts by maxfield but reads queryField from the top record; for example, max(path, q,
	 * "price", "name") returns the key and name of the highest-priced match.
	 */
	public static Entry<String, String> max(String path, String queryString, String maxfield, String queryField) {
		ADFService adfService = (ADFService)ADFContext.getBean(ADFService.class);
		PageResults<String> pr = adfService.onPath(path).queryPage(queryString, maxfield+" desc", 1, 10);
		
		if(pr==null || pr.getTotalCount()==0) return null;
		
		List<Entry<String, String>> entries = pr.getEntries();
		
		if(entries == null || entries.isEmpty()) return null;

		Entry<String, String> entry = entries.get(0);
		if(entry == null) return null;
		
		String result = entry.getValue();
		
		if(StringUtils.isEmpty(result)) return null;
		JsonObject jsonObj = JsonObject.append(result);
		
		Map<String, String> m = new HashMap<>();
		m.put(entry.getKey(), jsonObj.getValue(queryField));
		
		return m.entrySet().iterator().next();
	}
}
