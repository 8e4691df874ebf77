/*
 * Loads a batch of JSON items into one grid path with a single bulk put. batchImport puts the
 * grid, path, audit flag and a batching flag into ADFServiceContext, then batchCommon keys each
 * item and hands the resulting map to BasicGridService.putAll. The context session is reset in a
 * finally block, so these values do not carry over to a later call even when the put fails. The
 * keys, audit and fullLoad setters must be called before batchImport for them to apply.
 */
package com.draledor.adf.grid.etl;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.client.api.support.ADFServiceContext.Keys;
import com.draledor.adf.grid.client.api.support.BasicGridService;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADFImport {
	private static final Logger logger = LoggerFactory.getLogger(ADFImport.class);
	private static final String FULL_LOAD = "FULL_LOAD";
	
	private boolean audit;
	private boolean fullLoad;
	private String[] columns;
	private String[] keys;
	
	/**
	 * With no keys set, each item gets a random UUID, so every item becomes a separate entry and
	 * importing the same data twice adds it twice. With keys, the key is the JSON text of an
	 * object holding each key column's trimmed value in keys order, so " 7" and "7" map to the
	 * same entry.
	 */
	private String findKey(JsonObject item){
		if(keys==null){
			return UUID.randomUUID().toString();
		}
		JsonObject pk = JsonObject.create();
		for(String key : keys){
			pk.append(key,item.getValue(key).trim());
		}
		return pk.toJson();
	}
	
	/**
	 * grid and path choose where the items are written. The batching flag stays set only until the
	 * finally block resets the session.
	 */
	public void batchImport(String grid,String path,List<JsonObject> items){
		ADFServiceContext.setValue(Keys.GRID, grid);
		ADFServiceContext.setValue(Keys.PATH, path);
		ADFServiceContext.setValue(Keys.AUDIT, audit);
		
		ADFServiceContext.setValue(Keys.BATCHING, true);
		
		try {
			batchCommon(items);
		} finally {
			ADFServiceContext.resetSession();
		}
		
	}
	
	/**
	 * Items that produce the same key collapse into one map entry, and the later item wins. An
	 * empty list returns before the bean is looked up or any put is made.
	 */
	private void batchCommon(List<JsonObject> items){
		HashMap<String,String> map = new HashMap<String,String>();
		for(JsonObject value : items){
			String key = findKey(value);
			map.put(key, value.toJson());
		}
		if(map.size()==0){
			return;
		}
		BasicGridService bgs = ADFContext.getBean(BasicGridService.class);
		if(bgs==null){
			logger.error("Cannnot get bean from ADFContext, bean name is: {}", BasicGridService.class.getName());
		}
		long start = System.currentTimeMillis();
		// A full load passes a callback argument map with FULL_LOAD set to true alongside the
		// data. Otherwise the plain putAll is used.
		if(this.fullLoad){
			Map<String, Object> callBackArgs = new HashMap<String, Object>();
			callBackArgs.put(FULL_LOAD, true);
			bgs.putAll(map,callBackArgs);
		}else{
			bgs.putAll(map);
		}
		long end = System.currentTimeMillis();
		// The elapsed time covers only the putAll call and is written to both the core log and
		// this class's logger.
		LogUtil.getCoreLog().info("PutAll cost: {} ms",(end-start));
		logger.info("PutAll cost: {} ms",(end-start));
	}

	public boolean isAudit() {
		return audit;
	}

	public void setAudit(boolean audit) {
		this.audit = audit;
	}

	public String[] getColumns() {
		return columns;
	}

	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	public String[] getKeys() {
		return keys;
	}

	public void setKeys(String[] keys) {
		this.keys = keys;
	}

	public boolean isFullLoad() {
		return fullLoad;
	}

	public void setFullLoad(boolean fullLoad) {
		this.fullLoad = fullLoad;
	}
}
