/*
 * Runs configured rule sets over the entries of a cache region and reports per-counter results as
 * JSON. Both run methods read the region's settings text, parse it into a map, build counter
 * objects from its "counters" list and load rule bodies named in its "rules" list, either from the
 * local rule region or from the master grid. Line-based runs feed the counters plus one
 * RuleCheckLine per entry to a RuleRunner batch by batch, while aggregation runs feed the counters
 * plus a single RuleCheckAggregate once. mergeRunResults then sums the counts from several such
 * result strings into one JSON object.
 */
package com.draledor.adf.grid.plugin.core.rule.function;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.pdx.internal.PdxInstanceImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.connect.GridConnection;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.plugin.core.rule.domain.GenericRuleCounter;
import com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter;
import com.draledor.adf.grid.plugin.core.rule.domain.RuleCheckAggregate;
import com.draledor.adf.grid.plugin.core.rule.domain.RuleCheckLine;
import com.draledor.adf.grid.support.hybrid.ADFHybridCacheManager;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.drools.core.util.StringUtils;

public class RuleServiceImpl {
	/**
	 * Returns a map from rule name to rule content, taken from the "/_RTM/RULE_DEF" region or from
	 * the master grid.
	 */
	static Map<String, String> getRuleContents(List<String> ruleNames) {
		// use the local rule region when it exists on this member, otherwise ask the master grid
		Region<String, String> r = RegionHelper.getRegion("/_RTM/RULE_DEF");
		if (r != null) {
			return RuleRegionHelper.getRuleContents(ruleNames);
		}

		IRemoteService<RuleRemoteService> srv = IBiz.remote(RuleRemoteService.class);

		GridConnection conn = ADFHybridCacheManager.getInstance().findMaserConnection();

		// The remote call runs on the master connection's pool, so a master connection must be
		// findable when the rule region is absent here.
		Map<String, String> ret = srv.onServer(conn.getPool()).getRuleContents(ruleNames);
		return ret;
	}

	/**
	 * run rule on server side locally
	 */
	static String runRuleOnRegion(String gridPath) {
		// The timer started here is what LogUtil.cost() reports in the closing log line.
		LogUtil.startTimer();
		String settings = RuleRegionHelper.getRuleRunningSettings(gridPath);
		// Parsing throws ADFException when either "rules" or "counters" is absent, so both keys
		// are present from here on.
		Map mapSettings = parseRuleRunSettings(settings);
		// A missing "batchSize" takes 1000, the size RuleClientService's settings give.
		int batchSize = Integer.parseInt("" + mapSettings.getOrDefault("batchSize", 1000));
		List<String> definedRules = null;
		if (mapSettings.containsKey("rules")) {
			definedRules = (List<String>) mapSettings.get("rules");
		}
		List<IRuleCounter> lstCounters = prepareCounters(gridPath, mapSettings);

		// Counters whose mode is anything but "aggregation", including a null mode, count per
		// line.
		List<IRuleCounter> lstCountersLineBased = new ArrayList<>();
		for (IRuleCounter rc : lstCounters) {
			if (!"aggregation".equals(rc.getMode())) {
				lstCountersLineBased.add(rc);
			}
		}

		// With no line-based counters the region is never read, no rules are loaded, and the
		// result holds an empty counters list.
		if (lstCountersLineBased.size() > 0) {
			RuleRunner rr = null;
			if (definedRules != null && definedRules.size() > 0) {
				Map<String, String> rules = getRuleContents(definedRules);
				rr = RuleRunner.getRunner(rules);
			} else {
				throw new ADFException("no rules defined");
			}
			Region r = RegionHelper.getRegion(gridPath);

			if (PartitionRegionHelper.isPartitionedRegion(r)) {
				// For a partitioned region only the primary data held on this member is scanned,
				// so redundant copies here are not counted.
				r = PartitionRegionHelper.getLocalPrimaryData(r);
			}

			Iterator<Entry<Object, Object>> itr = r.entrySet().iterator();
			int counter = 0;
			List<Entry<Object, Object>> batchData = new ArrayList();
			while (itr.hasNext()) {
				counter++;
				Entry<Object, Object> ent = itr.next();
				batchData.add(ent);
				// With batchSize 1000 and 2500 entries, batches run at entries 1000 and 2000, and
				// the remaining 500 go through the final call below. The batch list is cleared
				// inside runRuleOnBatchData, so the same list is reused.
				if (counter % batchSize == 0) {
					runRuleOnBatchData(gridPath, rr, lstCountersLineBased, batchData);
					counter = 0;
				}
			}
			if (counter != 0) {//handle the last batch
				runRuleOnBatchData(gridPath, rr, lstCountersLineBased, batchData);
			}
		}
		LogUtil.getCoreLog().info("finished runRuleOnRegion({}), cost={}", gridPath, LogUtil.cost());
		return makeRunRuleCounterResult("success", lstCountersLineBased);
	}

	/**
	 * run rule on server side, single node
	 */
	static String runAggregationRule(String gridPath) {
		// Runs only the counters whose mode is "aggregation", with no scan of region entries; each
		// counter is expected to gather what it needs when the rules fire on the aggregate fact.
		LogUtil.startTimer();
		String settings = RuleRegionHelper.getRuleRunningSettings(gridPath);
		Map mapSettings = parseRuleRunSettings(settings);
		List<String> definedRules = null;
		if (mapSettings.containsKey("rules")) {
			definedRules = (List<String>) mapSettings.get("rules");
		}
		List<IRuleCounter> lstCounters = prepareCounters(gridPath, mapSettings);

		List<IRuleCounter> lstCountersAggregation = new ArrayList<>();
		for (IRuleCounter rc : lstCounters) {
			if ("aggregation".equals(rc.getMode())) {
				lstCountersAggregation.add(rc);
			}
		}

		if (lstCountersAggregation.size() > 0) {
			RuleRunner rr = null;
			if (definedRules != null && definedRules.size() > 0) {
				Map<String, String> rules = getRuleContents(definedRules);
				rr = RuleRunner.getRunner(rules);
			} else {
				throw new ADFException("no rule defined");
			}
			// The returned "success" string is ignored; failures surface as exceptions from the
			// runner.
			runRuleAggregate(gridPath, rr, lstCountersAggregation);
		}
		LogUtil.getCoreLog().info("finished runRuleOnServer({}), cost={}", gridPath, LogUtil.cost());
		return makeRunRuleCounterResult("success", lstCountersAggregation);
	}

	/**
	 * Sums counts across result strings by counter type and key, for example {"col1":3} and
	 * {"col1":2} under "Blank Density" give {"col1":5}. Any result whose "result" is not "success"
	 * makes the whole merge return "failed", and a JSON parse error returns "failed: " plus its
	 * message.
	 */
	static String mergeRunResults(List<String> results, long totalCount) {
		try {
			Map<String, Map<String, Integer>> allCounters = new HashMap<>();
			for (String s : results) {
				JSONObject jo = new JSONObject(s);
				String retok = jo.getString("result");
				if (!"success".equals(retok)) {
					return "failed";
				}
				JSONArray counters = jo.getJSONArray("counters");
				int cnt = counters.length();
				for (int i = 0; i < cnt; i++) {
					JSONObject joN = counters.getJSONObject(i);
					String type = joN.getString("type");
					Map<String, Integer> map = allCounters.get(type);
					if (map == null) {
						map = new HashMap<>();
						allCounters.put(type, map);
					}
					JSONObject joc = joN.getJSONObject("counts");// key is body of cell, value is count
					Iterator<String> itr = joc.keys();
					while (itr.hasNext()) {
						String key = itr.next();
						Integer val = joc.getInt(key);
						// A key seen for the first time starts at 0 so the addition below holds
						// for it too.
						if (!map.containsKey(key)) {
							map.put(key, new Integer(0));
						}
						map.put(key, map.get(key) + val);
					}
				}
			}

			// make return object
			Map mapRet = new HashMap();
			mapRet.put("result", "success");
			mapRet.put("counters", allCounters);
			// totalCount is passed through as given and not derived from the merged counts.
			mapRet.put("totalCount", totalCount);
			try {
				return JSONObject.valueToString(mapRet);
			} catch (JSONException e) {
				LogUtil.getCoreLog().error("failed to make return object", e);
				return "{\"return\":\"failed\"}";
			}

		} catch (JSONException e) {
			return "failed: " + e.getMessage();
		}
	}

	/**
	 * The counter object itself goes under "counts", so its JSON form comes from
	 * JSONObject.valueToString. mergeRunResults reads that form back as an object of
	 * key-to-integer counts.
	 */
	static String makeRunRuleCounterResult(String ret, List<IRuleCounter> lstCounters) {
		Map map = new HashMap();
		map.put("result", ret);
		List lstCounterAttr = new ArrayList();
		for (IRuleCounter rc : lstCounters) {
			Map mapCounter = new HashMap();
			mapCounter.put("type", rc.getType());
			mapCounter.put("counts", rc);
			lstCounterAttr.add(mapCounter);
		}
		map.put("counters", lstCounterAttr);
		try {
			return JSONObject.valueToString(map);
		} catch (JSONException e) {
			LogUtil.getCoreLog().error("failed to make return object", e);
			return "{\"return\":\"failed\"}";
		}
	}

	/**
	 * Builds a JSON list pairing each counter's type with the variables it holds.
	 */
	static String makeRunRuleValues(String ret, List<IRuleCounter> lstCounters) {
		List lstCounterAttr = new ArrayList();
		for (IRuleCounter rc : lstCounters) {
			Map mapVars = new HashMap();
			mapVars.put("type", rc.getType());
			mapVars.put("values", rc.getVars());
			lstCounterAttr.add(mapVars);
		}
		return JsonUtils.objectToJson(lstCounterAttr);
	}

	/**
	 * Builds one counter for each entry of the "counters" list. An empty or missing "class" gives
	 * a GenericRuleCounter, and otherwise the named class is created through its no-argument
	 * constructor. A failure there throws ADFException. The top-level "exportURL", or null when
	 * absent, is copied into every counter's params.
	 */
	static List<IRuleCounter> prepareCounters(String regionPath, Map mapSettings) {
		List<IRuleCounter> ret = new ArrayList<>();
		String exportURL = (String) mapSettings.get("exportURL");

		List lstSettings = (List) mapSettings.get("counters");
		int cnt = lstSettings.size();
		for (int i = 0; i < cnt; i++) {
			Map map = (Map) lstSettings.get(i);
			Object counter = null;
			String type = (String) map.get("type");
			String cls = (String) map.get("class");
			String mode = (String) map.get("mode");
			Map params = (Map) map.get("params");
			List headers = (List) map.get("headers");
			if (StringUtils.isEmpty(cls)) {
				counter = new GenericRuleCounter();
			} else {
				try {
					counter = Class.forName(cls).newInstance();
				} catch (Exception e) {
					LogUtil.getCoreLog().error("Unable to create counter instance for class {}, {}", cls, e.getMessage());
					throw new ADFException("Unable to create counter instance for class " + cls);
				}
			}
			IRuleCounter rc = (IRuleCounter) counter;
			rc.setType(type);
			rc.setKeys(headers);
			rc.setRegionPath(regionPath);
			rc.setMode(mode);
			//add params
			if (params == null) {
				// A counter without params gets a fresh map so that exportURL can still be added.
				params = new HashMap();
			}
			params.put("exportURL", exportURL);
			rc.setParams(params);
			ret.add(rc);
		}
		return ret;
	}

	static Map parseRuleRunSettings(String settings) {
		Map ret = new HashMap();
		try {
			ObjectMapper m = new ObjectMapper();
			// Jackson turns JSON arrays into lists and objects into maps, which is what the casts
			// in prepareCounters and the run methods depend on.
			ret = m.readValue(settings, HashMap.class);
			if (!ret.containsKey("rules")) {
				throw new ADFException("no 'rules' defined.");
			}
			if (!ret.containsKey("counters")) {
				throw new ADFException("no 'counters' defined.");
			}
		} catch (Exception e) {
			LogUtil.getCoreLog().error("Unable to parse rule run settings:" + settings, e);
			// The missing-key exceptions thrown above are also caught here and rethrown wrapped,
			// with the settings text in the message.
			throw new ADFException("Unable to parse rule run settings:" + settings, e);
		}
		return ret;
	}

	static String runRuleAggregate(String gridPath, RuleRunner runner, List lstCounters) {
		// The counters are copied into a new list, so the caller's list gets no facts added to it.
		List objects = new ArrayList(lstCounters);
		objects.add(new RuleCheckAggregate());
		runner.process(objects);
		return "success";
	}

	static String runRuleOnBatchData(String gridPath, RuleRunner runner, List lstCounters, List<Entry<Object, Object>> batchData) {
		List objects = new ArrayList(lstCounters);
		for (Entry<Object, Object> ent : batchData) {
			// Each entry becomes a RuleCheckLine keyed by the entry key, with its value flattened
			// into string cells.
			Map<String, String> cells = getKVAsStringMap(ent);
			RuleCheckLine rcl = new RuleCheckLine();
			rcl.setKey(ent.getKey());
			rcl.setCells(cells);
			objects.add(rcl);
		}
		runner.process(objects);
		// Clearing the caller's batch list is what lets runRuleOnRegion refill it for the next
		// batch.
		batchData.clear();
		return "success";
	}

	/**
	 * Accepts PDX instances, maps and JSON strings as values. Every non-null field value becomes
	 * its String.valueOf form, and null values stay null. Any other value, or a string that fails
	 * to parse, gives null after a warning.
	 */
	static Map<String, String> getKVAsStringMap(Entry<Object, Object> ent) {
		Object k = ent.getKey();
		Object v = ent.getValue();
		Map<String, Object> map = null;
		if ((v instanceof PdxInstanceImpl)) {
			PdxInstanceImpl pdx = (PdxInstanceImpl) v;
			map = PdxUtils.pdxToMap(pdx);
		} else if (v instanceof Map) {
			map = (Map) v;
		} else if (v instanceof String) {
			try {
				JsonObject jo = JsonObject.append((String) v);
				map = jo.toMap();
			} catch (Exception e) {
				// After this warning the code falls through to the null check, which logs a second
				// warning and returns null.
				LogUtil.getCoreLog().warn("not recgnized String data key:{}, value:{}", k, v);
			}
		}
		if (map == null) {
			LogUtil.getCoreLog().warn("not recgnized data key:{}, value:{}", k, v);
			return null;
		}
		Map<String, String> cells = new HashMap<>();
		Iterator<String> itr = map.keySet().iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			Object val = map.get(key);
			if (val != null) {
				cells.put(key, String.valueOf(val));
			} else {
				cells.put(key, null);
			}
		}
		return cells;
	}

	/**
	 * Parses a sample settings string and prints the resulting map and the runtime class of its
	 * "rules" value.
	 */
	public static void main(String[] args) throws Exception {
		String settings = "{\"rules\":[\"is_blank\"],\"counters\":[{\"type\":\"Blank Density\",\"class2\":\"\",\"headers\":[\"col1\",\"column 2\"]}, {\"type\":\"Numeric\", \"headers\":[\"col4\",\"column3\"]}]}";
		Map map = parseRuleRunSettings(settings);
		System.out.println(map);
		System.out.println(map.get("rules").getClass().getName());
		System.out.println(map.get("rules"));
	}
}
