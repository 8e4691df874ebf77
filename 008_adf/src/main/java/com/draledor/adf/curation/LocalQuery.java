package com.draledor.adf.curation;

import com.draledor.adf.TestLocal;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.grid.client.api.impl.EntryImpl;
import com.draledor.adf.grid.support.context.ADFContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 在本地按 region 路径执行查询
 */
public class LocalQuery{

	private static ADFService adfService = ADFContext.getBean(ADFService.class);
	/**
	 * 返回第一条数据
	 * @param path region路径，必填
	 * @param queryString Query语句，必填
	 * @param field 当前未使用
	 * @return map Entry.key 和 map Entry.value 均为当前返回的值；无数据时返回 null
	 */
	public static Map.Entry<String, String> queryForObject(String path, String queryString, String field) {
        
    	// Asks for one row, but topN is not used below, so the whole list is built and only its
    	// first entry is returned.
    	List<Map.Entry<String, String>> list = queryForList(path, queryString, field, 1);
       return list.size()>0 ? list.get(0) : null;
    }
    
    
    /**
     * 返回全部数据
     * @param path region路径，必填
	 * @param queryString Query语句，必填
     * @param field 当前未使用
     * @return map Entry.key 和 map Entry.value 均为当前返回的值
     */
    public static List<Map.Entry<String, String>> queryForList(String path, String queryString, String field) {
    	// The 10 is passed on but ignored by the full overload.
    	return queryForList(path, queryString, field, 10);
    }
    
    /**
     * 返回全部数据
     * @param path region路径，必填
	 * @param queryString Query语句，必填
     * @param field 当前未使用
     * @param topN 当前未使用
     * @return map Entry.key 和 map Entry.value 均为当前返回的值
     */
    public static List<Map.Entry<String, String>> queryForList(String path, String queryString, String field, int topN) {
    	return queryForList(path, queryString, field, topN,(String) null);
    }	
    
   
    /**
     * 返回全部数据，可指定排序
     * @param path region路径，必填
	 * @param queryString Query语句，必填
     * @param field 当前未使用
     * @param topN 当前未使用
     * @param orderBys 排序字段 如"age DESC, name ASC"，为空时不排序
     * @return map Entry.key 和 map Entry.value 均为当前返回的值
     */
    public static List<Map.Entry<String, String>> queryForList(String path, String queryString, String field, int topN,String orderBys) {
    	// The path is resolved through TestLocal's alias and QA maps, so results depend on which
    	// rule files it has loaded.
    	path = TestLocal.getRealRegion(path);
        List<String> stringList = null;
        if(StringUtils.isNotBlank(orderBys)){
        	stringList = adfService.onPath(path).queryForList(queryString,orderBys);
        }else{
        	stringList = adfService.onPath(path).queryForList(queryString);
        }
        List<Map.Entry<String, String>> resultList = new ArrayList<Map.Entry<String,String>>();
        Map<String,String> rawDataMap = new HashMap<String, String>();
        // A null or empty query result gives an empty list, never null.
        if(stringList!=null && stringList.size()>0) {
        	for (String string : stringList) {
        		// Key and value are both the raw row string; rawDataMap is never filled.
        		EntryImpl<String,String> entry = new EntryImpl<>();
        		entry.setKey(string);
        		entry.setValue(string);
                resultList.add(entry);
			}
        }
    	return resultList;
    }
    
    
    /**
     * 以 Map 形式返回第一条数据
     * @param path region路径，必填
	 * @param queryString Query语句，必填
     * @return map Entry.key 为返回 map 的字符串形式，map Entry.value 为返回的 map；无数据时返回 null
     */
    public static Map.Entry<String, Map<String, Object>> queryForMap(String path, String queryString) {
    	
    	path = TestLocal.getRealRegion(path);
        // A null result means no row, and this returns null instead of an entry.
        Map<String, Object> map = (Map<String, Object>) adfService.onPath(path).queryForObject(queryString,Map.class);
        if(map==null){
        	return null;
        }
        EntryImpl<String, Map<String, Object>> entry = new EntryImpl<>();
        // The key is the map's toString, so it follows the map's own iteration order.
        entry.setKey(map.toString());
        entry.setValue(map);
        return entry;
    }
    
    /**
     * A plain mutable entry.
     */
    static class CurationEntr<K, V> implements Map.Entry<K, V> {
		K key;
		V value;
		
		public CurationEntr(K key, V value) {
			super();
			this.key = key;
			this.value = value;
		}
		
		@Override
		public K getKey() {
			return key;
		}
		@Override
		public V getValue() {
			return value;
		}
		@Override
		public V setValue(V value) {
			V old = this.value;
			this.value = value;
			return old;
		}
    }

}
