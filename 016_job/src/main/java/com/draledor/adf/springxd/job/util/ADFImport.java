/*
 * Turns a batch of JSON records into one key-to-value map and writes it to a grid service with a
 * single putAll, inside a per-thread service context. batchImport puts grid, path, audit and
 * batching into that context, batchCommon builds the map, and findKey derives each entry's key
 * from the configured key columns. With audit on, each value becomes a map of reserved temporal
 * fields; otherwise the record's JSON text is stored. When no service was injected, one is looked
 * up on first use by audit mode, so setAudit must be called before the first import for that
 * lookup to match.
 */
package com.draledor.adf.springxd.job.util;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.client.api.support.BasicGridService;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADFImport {
	private static final Logger logger = LoggerFactory
			.getLogger(ADFImport.class);

	private static final String FULL_LOAD = "FULL_LOAD";

	private boolean audit;
	private boolean fullLoad;
	private String[] columns;
	private String[] keys;
	private BasicGridService bgsSrv;
	private boolean trimKey;
	private boolean keyAddUUID;

	/**
	 * With no keys, every record gets a fresh random UUID, so no two records share a key and none
	 * are replaced. Otherwise the key is the JSON of the key column values in array order, e.g.
	 * keys {id, region} with values " 7 " and "EU" and trimming on give an object holding id "7"
	 * and region "EU". Trimming makes " 7" and "7" produce the same key.
	 */
	private String findKey(JsonObject item) {
		if (keys == null)
			return UUID.randomUUID().toString();
		
		JsonObject pk = JsonObject.create();
		for (String key : keys) {
			if(this.isTrimKey()) {
				pk.append(key, item.getValue(key).trim());
			}else {
				pk.append(key, item.getValue(key));
			}
			
		}

		// The added UUID makes every key unique, so records with equal key values no longer
		// replace each other in the bulk map.
		if (this.isKeyAddUUID()) {
			pk.append("UUID", UUID.randomUUID().toString());
		}

		return pk.toJson();
	}

	/**
	 * Sets the grid, path, audit and batching values in the thread's service context for the
	 * write, then clears the session afterwards, also when batchCommon throws.
	 */
	public void batchImport(String grid, String path, List<JsonObject> items) {

		ADFServiceContext.setValue(ADFServiceContext.Keys.GRID, grid);
		ADFServiceContext.setValue(ADFServiceContext.Keys.PATH, path);
		ADFServiceContext.setValue(ADFServiceContext.Keys.AUDIT, audit);
		ADFServiceContext.setValue(ADFServiceContext.Keys.BATCHING, true);
		try {
			batchCommon(items);
		} finally {
			ADFServiceContext.resetSession();
		}
	}

	private void batchCommon(List<JsonObject> items) {
		// The service is resolved once and then cached; the bean name follows audit at that
		// moment, so a later setAudit does not switch services.
		if (bgsSrv == null) {
			if (audit)
				bgsSrv = ADFContext.getBean("_adf_temporal_basic",
						BasicGridService.class);
			else
				bgsSrv = ADFContext.getBean("_adf_basic",
						BasicGridService.class);
		}

		Map<String, Object> callBackArgs = new HashMap<String, Object>();

		if (fullLoad) {
			callBackArgs.put(FULL_LOAD, true);
		} else {
			callBackArgs.put(FULL_LOAD, false);
		}

		Map<String, Object> map = new HashMap<String, Object>();

		// The first record for a key goes into the bulk map. A later duplicate key replaces it in
		// the bulk map, so the newest record is the one written by putAll.
		for (JsonObject value : items) {
			String key = findKey(value);
			// Audit mode stores the original JSON plus fixed valid-from and written-time strings
			// under the reserved temporal field names, instead of the plain JSON text.
			if (audit) {
				Map<String, String> temporalMap = new HashMap<String, String>();
				temporalMap.put(ReservedFields.TEMPORAL_ORIGIN_VALUE
						.fieldName(), value.toJson());
				temporalMap.put(ReservedFields.TEMPORAL_VALID_FROM.fieldName(),
						"01/01/1970");
				temporalMap.put(
						ReservedFields.TEMPORAL_WRITTEN_TIME.fieldName(),
						"01/01/1970");
				map.put(key, temporalMap);
			} else {
				map.put(key, value.toJson());
			}
		}

		// An empty item list makes no putAll call and logs no timing.
		if (map.size() == 0)
			return;

		// Only the putAll call is timed, and the elapsed milliseconds go to both the core log and
		// this class's logger.
		long start = System.currentTimeMillis();
		bgsSrv.putAll(map);
		long end = System.currentTimeMillis();
		LogUtil.getCoreLog().info("PutAll cost: {} ms", (end - start));
		logger.info("PutAll cost: {} ms", (end - start));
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

	public BasicGridService getBgsSrv() {
		return bgsSrv;
	}

	public void setBgsSrv(BasicGridService bgsSrv) {
		this.bgsSrv = bgsSrv;
	}

	public boolean isTrimKey() {
		return trimKey;
	}

	public void  setTrimKey(boolean trimKey) {
		this.trimKey = trimKey;
	}

	public boolean isKeyAddUUID() {
		return keyAddUUID;
	}

	public void setKeyAddUUID(boolean keyAddUUID) {
		this.keyAddUUID = keyAddUUID;
	}

	
}
