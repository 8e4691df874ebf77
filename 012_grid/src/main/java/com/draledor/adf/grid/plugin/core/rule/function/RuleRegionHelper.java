/*
 * Keeps rule definitions and per-grid rule-check records as JSON strings in two cache regions,
 * each keyed by a small JSON object. The definition region maps a rule name to its content. The
 * rule region holds, for each grid path, the uploaded rule content, the run status, and the
 * duplicate statics and details written by DuplicateRule. A run is opened with startRuleRunning
 * and closed with finishRuleRunning, which records the results, saves and exports a report, and
 * marks the run finished. uploadRuleForRegion and startRuleRunning both refuse while a run is
 * marked running, and as static synchronized methods they share one class lock.
 */
package com.draledor.adf.grid.plugin.core.rule.function;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class RuleRegionHelper {

	public static final String RULE_REGION = "/_ADF/RULE";
	public static final String RULE_DEF_REGION = "/_RTM/RULE_DEF";
	
	/**
	 * Public, unlike the other members, because DuplicateRule writes its results here too; it
	 * throws ADFException rather than returning null when the region is absent.
	 */
	public static Region getRuleRegion() {
		Region r = RegionHelper.getRegion(RULE_REGION);
		if(r == null) {
			throw new ADFException("Unable to find region:"+RULE_REGION);
		}
		return r;
	}
	
	static Region<String,String> getRuleDefRegion(){
		Region<String,String> r = RegionHelper.getRegion(RULE_DEF_REGION);
		if(r == null) {
			throw new ADFException("Unable to find region:"+RULE_DEF_REGION);
		}
		return r;
	}
	
	static boolean uploadRule(String ruleName,String ruleContent){
		Region<String,String> r = getRuleDefRegion();
		// Key and value carry the same name and recType, so a new upload under the same name
		// replaces the earlier content.
		String k = JsonObject.create().append("name", ruleName).append("recType", "ruleContent").toJson();
		String v = JsonObject.create().append("name", ruleName).append("recType", "ruleContent").append("ruleContent", ruleContent)
				.append("upload_timestamp", System.currentTimeMillis()).toJson();
		r.put(k, v);
		return true;
	}
	
	static List<String> listRuleNames(){
		Region<String,String> r = getRuleDefRegion();
		Set<String> kset = r.keySet();
		List<String> ret = new ArrayList<String>();
		Iterator<String> itr =kset.iterator();
		while(itr.hasNext()) {
			String k = itr.next();
			// Each key is a JSON object, so the rule name is read back from its fields.
			JsonObject jo = JsonObject.append(k);
			ret.add(jo.getValue("name"));
		}
		return ret;
	}
	
	static Map<String,String> getRuleContents(List<String> ruleNames){
		Region<String,String> r = getRuleDefRegion();
		Set<String> kset = r.keySet();
		Map<String,String> ret = new HashMap<String,String>();
		Iterator<String> itr =kset.iterator();
		while(itr.hasNext()) {
			String k = itr.next();
			JsonObject jok = JsonObject.append(k);
			String name = jok.getValue("name");
			// Only keys whose name was requested are read; their value is parsed for its
			// ruleContent field.
			if(ruleNames.contains(name)) {
				String v = r.get(k);
				JsonObject jov = JsonObject.append(v);
				ret.put(name, jov.getValue("ruleContent"));
			}
		}
		//check that each rule name can be found
		for(String ruleName:ruleNames) {
			if(!ret.containsKey(ruleName)) {
				throw new ADFException("cannnot find rule definition with name ["+ruleName+"]");
			}
		}
		return ret;
	}
	
	/**
	 * 上传某个grid的rule
	 * 调用时应该已经判断过该grid的rule当前没有正在running
	 */
	static synchronized boolean uploadRuleForRegion(String gridPath,String ruleContent){
		// This returns false without writing when a run is in progress for the path. The check and
		// the put are done under the same lock as startRuleRunning.
		if(isRuleRunning(gridPath)) {
			return false;
		}
		// Rule content for a grid is keyed by path instead of name and lives in the rule region,
		// not the definition region.
		Region r = getRuleRegion();
		String k = JsonObject.create().append("path", gridPath).append("recType", "ruleContent").toJson();
		String v = JsonObject.create().append("path", gridPath).append("recType", "ruleContent").append("ruleContent", ruleContent)
				.append("upload_timestamp", System.currentTimeMillis()).toJson();
		r.put(k, v);
		return true;
	}
	
	static String getRuleContent(String gridPath) {
		Region r = getRuleRegion();
		String k = JsonObject.create().append("path", gridPath).append("recType", "ruleContent").toJson();
		String v = (String)(r.get(k));
		JsonObject jo = JsonObject.append(v);
		return jo.getValue("ruleContent");
	}
	
	/**
	 * check if item exists in RULE region with:recType=runStatus && status=running
	 */
	static boolean isRuleRunning(String gridPath) {
		Region r = getRuleRegion();
		// Only the status field decides; a record whose status is finished counts as not running.
		String k = JsonObject.create().append("path", gridPath).append("recType", "runStatus").toJson();
		String v = (String)r.get(k);
		JsonObject jo = JsonObject.append(v);
		return "running".equals(jo.getValue("status"));
	}
	
	/**
	 * update RULE region with:recType=runStatus && status=running
	 * @return true if success, otherwise false (maybe some one else is running rule check)
	 */
	static synchronized boolean startRuleRunning(String gridPath,String settings) {
		// Uses the same class lock as uploadRuleForRegion, so within this JVM the check and the
		// write below are not interleaved with that method.
		if(isRuleRunning(gridPath)) {
			return false;
		}
		Region r = getRuleRegion();
		String k = JsonObject.create().append("path", gridPath).append("recType", "runStatus").toJson();
		// settings are stored so getRuleRunningSettings can return them while the run is going and
		// after it ends.
		String v = JsonObject.create().append("path", gridPath).append("recType", "runStatus").append("status","running")
				.append("settings", settings).append("startTimestamp", System.currentTimeMillis()).toJson();
		r.put(k, v);
		return true;
	}
	
	static boolean finishRuleRunning(String gridPath,String exportURL,String results) {
		Region r = getRuleRegion();
		String k = JsonObject.create().append("path", gridPath).append("recType", "runStatus").toJson();
		// Without a runStatus record no run was started, so nothing is finished or reported.
		if(!r.containsKey(k)) {
			return false;
		}
		String v = (String)r.get(k);
		JsonObject jo = JsonObject.append(v);
		// The finish time and results are written before the report steps, while status still says
		// running.
		jo.append("finishTimestamp", System.currentTimeMillis());
		jo.append("results", results);	
		v = jo.toJson();
		r.put(k,v);
		try {
			RuleResultHelper.saveReport(gridPath);
			RuleResultHelper.exportResult(gridPath, exportURL, v);
		} catch (RuntimeException e) {
			// a failed run ("failed: ...") has no report; the run still finishes
			LogUtil.getCoreLog().error("No report of the rule check for region:{}, result:{}", gridPath, results, e);
		}
		// The record is read again instead of reusing v, so status is set on what the region holds
		// after the report steps.
		v = (String)r.get(k);
		jo = JsonObject.append(v);
		// Status becomes finished even when the report steps failed, so isRuleRunning no longer
		// blocks a new run.
		jo.append("status", "finished");
		v = jo.toJson();
		r.put(k,v);
		LogUtil.getCoreLog().info("Rule check finished for region:{}, result:{}", gridPath,v);
		return true;
	}
	
	static String getRuleRunningSettings(String gridPath) {
		Region r = getRuleRegion();
		String k = JsonObject.create().append("path", gridPath).append("recType", "runStatus").toJson();
		String v = (String)r.get(k);
		JsonObject jo = JsonObject.append(v);
		return jo.getValue("settings");
	}
	
	static String getRunStatus(String gridPath) {
		Region r = getRuleRegion();
		String k = JsonObject.create().append("path", gridPath).append("recType", "runStatus").toJson();
		String v = (String)r.get(k);
		return v;
	}
	
	/**
	 * Returns null when there is no statics record for this path, rule type and columns; otherwise
	 * returns the statics record together with the groupDetails records, each under its region
	 * key.
	 */
	static Map getStatics(String gridPath,String ruleType,String column) {
		Region r = getRuleRegion();
		String k = JsonObject.create().append("path", gridPath).append("recType", "groupStatics").append("ruleType", ruleType).append("columns",column).toJson();
		String v = (String)r.get(k);
		if(v == null)return null;
		Map ret = new HashMap();
		ret.put(k, v);
		JsonObject jo = JsonObject.append(v);
		String sCnt = jo.getValue("total");
		// An empty total returns only the statics record.
		if(StringUtils.isEmpty(sCnt))return ret;
		JsonObject jok = JsonObject.create().append("path", gridPath).append("recType", "groupDetails").append("ruleType", ruleType)
				.append("columns",column).append("idx", "0");
		int cnt = Integer.parseInt(sCnt);
		// Detail records are numbered from 1, matching the idx that DuplicateRule writes, so the
		// loop runs from 1 up to total.
		for(int i=1;i<=cnt;i++) {
			jok.append("idx", ""+i);
			String detk = jok.toJson();
			// A detail record that is missing is put with a null value rather than skipped.
			ret.put(detk, r.get(detk));
		}
		return ret;
	}
}
