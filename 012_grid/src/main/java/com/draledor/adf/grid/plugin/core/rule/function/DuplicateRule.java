/*
 * Decides whether rows of a grid region repeat more often than an allowed number of times. It does
 * this either by a Lucene count for one exact set of column values, or by grouping every row on
 * the trimmed, lower-cased values of the named columns. The static entry points run the check
 * directly when already on a server, and otherwise send it to a server chosen by the region path.
 * For grouping, checkIsDuplicate and checkCountDuplicate fan out to checkIsDuplicateOnRegion and
 * checkCountDuplicateOnRegion on the region's members, and an inline result collector merges each
 * member's per-group counts. checkCountDuplicate also stores its group details and total in the
 * rule region, where RuleRegionHelper.getStatics reads them back.
 */
package com.draledor.adf.grid.plugin.core.rule.function;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.internal.cache.execute.DefaultResultCollector;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter;
import com.draledor.adf.grid.query.ILuceneIndexMatrixService;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@RemoteService(securityCheckFlag = false)
public class DuplicateRule {
	/**
	 * Returns true when more than dulpicateTimes rows match every column value in the JSON object
	 * jsonColumns; the remote branch runs the same check on a server chosen by the region path.
	 */
	public static boolean isLineDuplicate(IRuleCounter rc, String jsonColumns, int dulpicateTimes) {
		String path = rc.getRegionPath();
		DuplicateRule rule = new DuplicateRule();
		if (ADFRuntime.getRuntime().isServerSide()) {
			return rule.checkIsLineDuplicate(path, dulpicateTimes, jsonColumns);
		} else {
			return IBiz.remote(rule).onServer(path).checkIsLineDuplicate(path, dulpicateTimes, jsonColumns);
		}
	}

	/**
	 * Returns true when some group of rows that share the normalized values of the comma-separated
	 * columnNames has more than dulpicateTimes members.
	 */
	public static boolean isDuplicate(IRuleCounter rc, String columnNames, int dulpicateTimes) {
		String path = rc.getRegionPath();
		DuplicateRule rule = new DuplicateRule();
		if (ADFRuntime.getRuntime().isServerSide()) {
			return rule.checkIsDuplicate(path, dulpicateTimes, columnNames);
		} else {
			return IBiz.remote(rule).onServer(path).checkIsDuplicate(path, dulpicateTimes, columnNames);
		}
	}
	/**
	 * Returns how many groups exceed dulpicateTimes; the rule type from rc becomes part of the
	 * stored result keys, so results for different rule types on the same columns are kept apart.
	 */
	public static int countDuplicate(IRuleCounter rc, String columnNames, int dulpicateTimes) {
		String path = rc.getRegionPath();
		String ruleType = rc.getType();
		DuplicateRule rule = new DuplicateRule();
		if (ADFRuntime.getRuntime().isServerSide()) {
			return rule.checkCountDuplicate(path, ruleType, dulpicateTimes, columnNames);
		} else {
			return IBiz.remote(rule).onServer(path).checkCountDuplicate(path, ruleType, dulpicateTimes, columnNames);
		}
	}
	@RemoteMethod
	public boolean checkIsLineDuplicate(String path, int dulpicateTimes, String jsonColumns) {
		// Null or empty input gives no columns to match, so nothing counts as a duplicate.
		if (StringUtils.isEmpty(jsonColumns)) {
			return false;
		}
		HashMap values = JsonUtils.jsonToObject(jsonColumns, HashMap.class);
		// Builds one term per field as key:value joined by commas, e.g. {"a":1,"b":"x"} gives
		// a:1,b:x once the trailing comma is cut; values go in as they are, without trimming or
		// case folding.
		StringBuffer whereClause = new StringBuffer();
		Iterator it = values.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next().toString();
			Object value = values.get(key);
			whereClause.append(key).append(":").append(value).append(",");
		}
		SimpleLuceneParam param = new SimpleLuceneParam(whereClause.substring(0, whereClause.length() - 1), null, null);
		long totalCount = IBiz.lookup(ILuceneIndexMatrixService.class).count(path, param);
		// Strictly greater: with dulpicateTimes 1, one matching row is allowed and two make a
		// duplicate.
		return totalCount > dulpicateTimes;
	}

	@RemoteMethod
	public boolean checkIsDuplicate(String path, int dulpicateTimes, String columnName) {
		long start = System.currentTimeMillis();
		// Merges the members' answers; addResult is synchronized because members may report
		// concurrently, and groupMap sums the counts of the same group key across members.
		ResultCollector rc = new DefaultResultCollector() {
			boolean isDuplicate = false;
			Map<String, Integer> groupMap = new HashMap<>();
			@Override
			public Object getResult() throws FunctionException {
				return isDuplicate;
			}

			@Override
			public synchronized void addResult(DistributedMember distributedMember, Object item) {
				// Once any group is over the limit, later results are ignored.
				if (isDuplicate) {
					return;
				} else if (item instanceof Boolean) {
					isDuplicate = ((Boolean) item).booleanValue();
					return;
				}
				ArrayList<String> result = (ArrayList<String>) item;
				if (result != null && result.size() > 0) {
					for (String r : result) {
						HashMap map = JsonUtils.jsonToObject(r, HashMap.class);
						String key = map.get("key").toString();
						int count = new Integer(map.get("count").toString());
						// Example with dulpicateTimes 2: one member reports count 2 for a key and
						// a later member reports 1 for the same key; the sum 3 exceeds 2 and sets
						// the flag.
						if(groupMap.get(key)!=null){
							count+=groupMap.get(key);
						}
						if (count > dulpicateTimes) {
							isDuplicate = true;
							return;
						}
						groupMap.put(key, count);
					}
				}
			}
		};
		// Runs checkIsDuplicateOnRegion on the members holding the region at path; the collector's
		// result is read only after this call returns.
		IBiz.remote(this).withResultCollector(rc).onRegion(path).checkIsDuplicateOnRegion(path, dulpicateTimes, columnName);
		Object result = rc.getResult();
		LogUtil.getCoreLog().info("Check duplicate rule with path:{} and columns:{} finished in:{} return:{}", path, columnName, (System.currentTimeMillis() - start),
				result);
		// A null result falls back to not duplicate.
		if (result != null) {
			return (Boolean) result;
		} else {
			return false;
		}
	}

	@RemoteMethod
	public void checkIsDuplicateOnRegion(String path, int dulpicateTimes, String columnName) {
		ResultSender resultSender = ADFServiceContext.getFunctionContext().getResultSender();
		Map<String, Integer> groupMap = new HashMap<>();
		String[] columnNames = columnName.split(",");
		Region<Object, Object> region = RegionHelper.getRegion(path);
		// For a partitioned region only this member's primary buckets are scanned, so each entry
		// is counted on one member; a region that is not partitioned is scanned whole.
		if (PartitionRegionHelper.isPartitionedRegion(region)) {
			region = PartitionRegionHelper.getLocalPrimaryData(region);
		}
		Iterator<Map.Entry<Object, Object>> itr = region.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<Object, Object> entry = itr.next();
			PdxInstance pdxInstance = (PdxInstance) entry.getValue();
			// Entries with a null value are skipped and not counted.
			if (pdxInstance == null) {
				continue;
			}
			// The group key is a JSON object of each column's value, trimmed and lower-cased, so "
			// Bob " and "bob" fall in one group; a missing field is stored as null.
			JsonObject trimColumnValue = JsonObject.create();
			if (columnNames != null && columnNames.length > 0) {
				String colValue;
				for (String col : columnNames) {
					colValue = pdxInstance.getField(col) == null ? null : pdxInstance.getField(col).toString();
					trimColumnValue.append(col, colValue == null ? null : colValue.trim().toLowerCase());
				}
				Integer count = groupMap.get(trimColumnValue.toJson());
				if (count == null) {
					count = 0;
				}
				count++;
				// Sends true as soon as one local group passes the limit, which ends the scan
				// early; the collector then treats the whole check as duplicate.
				if (count > dulpicateTimes) {
					resultSender.lastResult(true);
					return;
				}
				groupMap.put(trimColumnValue.toJson(), count);
			}
		}
		// Otherwise every local group is sent, including groups seen once, because counts from
		// other members may still push it over the limit.
		ArrayList result = new ArrayList();
		Iterator<String> it = groupMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			int count = groupMap.get(key);
			result.add(JsonObject.create().append("key", key).append("count", count).toJson());
		}
		resultSender.lastResult(result);
	}

	@RemoteMethod
	public int checkCountDuplicate(String path, String ruleType, int dulpicateTimes, String columnName) {
		long start = System.currentTimeMillis();
		// Unlike the collector in checkIsDuplicate, this one never stops early, and its getResult
		// writes to the rule region, so each call of getResult writes the records again.
		ResultCollector rc = new DefaultResultCollector() {
			HashMap<Object, Object> resultMap = new HashMap<>();
			Map<String, HashMap> valueMap = new HashMap<>();
			Map<String, Integer> groupMap = new HashMap<>();

			@Override
			public Object getResult() throws FunctionException {
				int total = 0;
				Iterator<String> it = groupMap.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					int count = groupMap.get(key);
					// Groups at or below the limit are neither counted nor stored.
					if (count <= dulpicateTimes) {
						continue;
					}
					total++;
					HashMap value = valueMap.get(key);
					// one "groupDetails" record per duplicated group, numbered from 1
					String dk = JsonObject.create().append("path", path).append("recType", "groupDetails").append("ruleType", ruleType).append("columns", columnName)
							.append("idx", "" + total).toJson();
					// value is the set of distinct original spellings merged for the group, e.g.
					// {"name":"Bob"} and {"name":" bob"}, both under key {"name":"bob"}.
					resultMap.put(dk, JsonObject.create().append("key", key).append("count", count).append("value", value.keySet()).toJson());
				}
				// The key field order (path, recType, ruleType, columns) is the one
				// RuleRegionHelper.getStatics and RuleResultHelper.getDuplicateValue read.
				String k = JsonObject.create().append("path", path).append("recType", "groupStatics").append("ruleType", ruleType).append("columns", columnName)
						.toJson();
				// The statics record is written even when total is 0, so a run with no duplicates
				// still leaves a record saying total 0.
				resultMap.put(k, JsonObject.create().append("total", "" + total).toJson());
				RuleRegionHelper.getRuleRegion().putAll(resultMap);
				return total;
			}

			@Override
			public synchronized void addResult(DistributedMember distributedMember, Object item) {
				ArrayList<String> result = (ArrayList<String>) item;
				if (result != null && result.size() > 0) {
					for (String r : result) {
						HashMap map = JsonUtils.jsonToObject(r, HashMap.class);
						String key = map.get("key").toString();
						int count = new Integer(map.get("count").toString());
						// value is the member's set of original spellings, sent as a JSON object
						// whose field names are those spellings.
						HashMap value = JsonUtils.jsonToObject(map.get("value").toString(), HashMap.class);
						// When another member already reported the same group, the spellings are
						// merged as a union and the counts are summed.
						if (valueMap.get(key) != null && groupMap.get(key) != null) {
							value.putAll(valueMap.get(key));
							count += groupMap.get(key);
						}
						valueMap.put(key, value);
						groupMap.put(key, count);
					}
				}
			}
		};
		IBiz.remote(this).withResultCollector(rc).onRegion(path).checkCountDuplicateOnRegion(path, ruleType, dulpicateTimes, columnName);
		Object result = rc.getResult();
		LogUtil.getCoreLog().info("Check count duplicate rule with path:{} and columns:{} finished in:{} return:{}", path, columnName,
				(System.currentTimeMillis() - start), result);
		if (result != null) {
			// result is the Integer total returned by getResult.
			return new Integer(result.toString());
		}
		return 0;
	}

	@RemoteMethod
	public void checkCountDuplicateOnRegion(String path, String ruleType, int dulpicateTimes, String columnName) {
		Map<String, HashMap> valueMap = new HashMap<>();
		Map<String, Integer> groupMap = new HashMap<>();
		String[] columnNames = columnName.split(",");
		Region<Object, Object> region = RegionHelper.getRegion(path);
		if (PartitionRegionHelper.isPartitionedRegion(region)) {
			region = PartitionRegionHelper.getLocalPrimaryData(region);
		}
		Iterator<Map.Entry<Object, Object>> itr = region.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<Object, Object> entry = itr.next();
			// A key that is not a String is turned into JSON text.
			Object key = entry.getKey();
			PdxInstance pdxInstance = (PdxInstance) entry.getValue();
			String keyString;
			if (key instanceof String) {
				keyString = (String) key;
			} else {
				keyString = JsonUtils.objectToJson(key);
			}
			if (pdxInstance == null) {
				valueMap.put(keyString, null);
				continue;
			}
			// columnValue keeps the raw values for reporting, while trimColumnValue is the
			// normalized grouping key.
			JsonObject columnValue = JsonObject.create();
			JsonObject trimColumnValue = JsonObject.create();
			if (columnNames != null && columnNames.length > 0) {
				String colValue;
				for (String col : columnNames) {
					colValue = pdxInstance.getField(col) == null ? null : pdxInstance.getField(col).toString();
					columnValue.append(col, colValue);
					trimColumnValue.append(col, colValue == null ? null : colValue.trim().toLowerCase());
				}
				HashMap<String, Object> map = valueMap.get(trimColumnValue.toJson());
				if (map == null) {
					map = new HashMap<>();
				}
				// The map serves as a set: its keys are raw value combinations and its values are
				// null, so repeated identical spellings collapse to one.
				map.put(columnValue.toJson(), null);
				valueMap.put(trimColumnValue.toJson(), map);
				Integer count = groupMap.get(trimColumnValue.toJson());
				if (count == null) {
					count = 0;
				}
				// There is no early exit here, because every row must be counted to give the
				// caller full group sizes.
				count++;
				groupMap.put(trimColumnValue.toJson(), count);
			}
		}
		ArrayList result = new ArrayList();
		Iterator<String> it = groupMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			int count = groupMap.get(key);
			HashMap value = valueMap.get(key);
			// valueMap has an entry for every groupMap key, because both maps are written together
			// in the loop above.
			Iterator it1 = value.keySet().iterator();
			JsonObject jValue = JsonObject.create();
			while (it1.hasNext()) {
				// Turns the spelling set into a JSON object with those spellings as field names
				// and null values, the form the collector parses back.
				jValue.append(it1.next().toString(), null);
			}
			result.add(JsonObject.create().append("key", key).append("count", count).append("value", jValue.toJson()).toJson());
		}
		ResultSender resultSender = ADFServiceContext.getFunctionContext().getResultSender();
		resultSender.lastResult(result);
	}
}
