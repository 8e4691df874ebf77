/*
 * Runs a fixed set of rules over one region. runBaseline resolves exportURL, can upload each
 * rule's .drl text from the classpath, reads the region's version columns, builds a JSON setting
 * and submits the run to a shared 16-thread pool. The run continues after runBaseline returns, so
 * callers poll getStatus and then fetch getStatistics. The rule list, the pool and the singleton
 * are static and shared by all callers.
 */
package com.draledor.adf.grid.plugin.core.rule;

import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.plugin.core.rule.function.RuleRemoteService;
import com.draledor.adf.grid.security.ISecurityConfigService;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A client sample for using rules.
 */
public class RuleClientService {
	
	/**
	 * Each name is both a classpath file rule/<name>.drl to upload and an entry of the "rules"
	 * list in the setting.
	 */
	protected static List<String> RULE_NAMES = new ArrayList<String>();
	private static ExecutorService service;
	
	static {
		RULE_NAMES.add("RuleServiceTest2_LineBased");
		RULE_NAMES.add("RuleServiceTest2_duplicate_counter_aggregation");
		RULE_NAMES.add("RuleServiceTest2_duplicate_truefalse_aggregation");
		service = Executors.newFixedThreadPool(16);	
	}
	
	private static final RuleClientService INST = new RuleClientService();
	
	public static final RuleClientService getInstance() {
		return INST;
	}
	
	/**
	 * Steps run in order: configuration check, upload, column lookup, then the asynchronous run.
	 * An exception in an earlier step stops the method before any rule run is submitted.
	 */
	public void runBaseline(String regionPath, boolean needUploadRule) throws Exception {

		String exportURL = ADFConfigHelper.getProperty("exportURL");
		// If exportURL is not yet set, env.properties is loaded and the property is read again; if
		// it is still empty, the method throws.
		if (StringUtils.isEmpty(exportURL)) {
			ADFConfigHelper.initConfig("env.properties");
			exportURL = ADFConfigHelper.getProperty("exportURL");
		}
		if (StringUtils.isEmpty(exportURL)) {
			LogUtil.getCoreLog().error("You need to set parameter:exportURL in env.properties file.");
			throw new ADFException("You need to set parameter:exportURL in env.properties file." );
		}
		
		if (needUploadRule) {
			uploadRule(RULE_NAMES);
		}
		
		List<String> headers = getRegionColumns(regionPath);
		// An empty column list would give every counter no headers, so the run is refused instead.
		if (headers.size() == 0) {
			LogUtil.getCoreLog().error("Can't get columns of region:{}, please check the grid!", regionPath);
			throw new ADFException("Can't get columns of region:" + regionPath + ", please check the grid!");
		}
		String jsonSetting = genSetting(regionPath, headers, RULE_NAMES, exportURL);
		runRule(regionPath, jsonSetting);
	}
	
	public void runBaseline(String regionPath) throws Exception {
		runBaseline(regionPath, true);
	}
	
	/**
	 * Returns true when no rule is running on the region, so a poll loop waits while this is
	 * false.
	 */
	public boolean getStatus(String regionPath) {
		RuleRemoteService irs = IBiz.lookup(RuleRemoteService.class);
		boolean isRunning = irs.isRuleRunning(regionPath);
		return !isRunning;
	}

	public void shutdown(){
		service.shutdown();
	}
	
	public String getStatistics(String regionPath){
		String report = ADFRuleService.getStatistics(regionPath);
		return report;
	}
	
	/**
	 * Get the list of columns of the region
	 * @return
	 */
	private List<String> getRegionColumns(String regionPath){
		IRemoteService<ISecurityConfigService> ihgr = IBiz.remote(ISecurityConfigService.class);
		Set<String> versionColumns = ihgr.onServer(regionPath).getVersionColumns(regionPath);
		List<String> columns = new ArrayList<String>(versionColumns);
		LogUtil.getCoreLog().info("Get columns:{}", columns);
		return columns;
	}
	
	/**
	 * Example: headers [a, b] give batchSize 1000, the three rule names, the exportURL and four
	 * counters, each with headers [a, b]; only the two aggregation types also get mode
	 * "aggregation".
	 */
	private String genSetting(String regionPath, List<String> headers, List<String> ruleNames, String exportURL){
		Map<String,Object> settingMap = new HashMap<String,Object>();
		settingMap.put("batchSize", 1000);
		settingMap.put("rules", ruleNames);
		String[] types = {"is_blank", "numeric", "duplicate_counter_aggregation", "duplicate_truefalse_aggregation"};
		// LinkedHashSet keeps the counters in the order of types; the four maps differ by type, so
		// none of them collapse as duplicates.
		Set<Map<String, Object>> counters = new LinkedHashSet<Map<String,Object>>();
		for(String type : types){
			Map<String,Object> counterMap = new HashMap<String,Object>();
			counterMap.put("type", type);
			counterMap.put("headers", headers);
			if(StringUtils.contains(type, "aggregation")){
				counterMap.put("mode", "aggregation");
			}
			counters.add(counterMap);
		}
		settingMap.put("counters", counters);
		settingMap.put("exportURL", exportURL);
		String jsonSetting = JsonUtils.objectToJson(settingMap);
		LogUtil.getCoreLog().info("Generate setting:{}", jsonSetting);
		return jsonSetting;
	}
	
	private void runRule(String regionPath, String jsonSetting){
		BaselineTask task = new BaselineTask(regionPath, jsonSetting);
		// execute hands the task to the pool and returns at once; after shutdown the pool rejects
		// new tasks with RejectedExecutionException.
		service.execute(task);
	}
	
	public void uploadDefaultRule() throws Exception{
		uploadRule(RULE_NAMES);
	}
	
	@SuppressWarnings("static-access")
	private void uploadRule(List<String> ruleNames) throws Exception{
		if(ruleNames == null){
			return;
		}
		for(int i = 0; i < ruleNames.size(); i++){
			LogUtil.startTimer();
			String ruleContent;
			// A missing resource makes getResource return null and this line throw, which ends the
			// loop before later rules are uploaded.
			try (InputStream ruleStream = RuleClientService.class.getClassLoader().getResource("rule/" + ruleNames.get(i) + ".drl").openStream()) {
				ruleContent = IOUtils.toString(ruleStream);
			}
			String s = ADFRuleService.uploadRule(ruleNames.get(i), ruleContent);
			LogUtil.getCoreLog().info("uploadRule {} returned:{}, cost:{}", ruleNames.get(i), s, LogUtil.cost());
			// A reply other than "success" only logs a warning, and the loop goes on to the next
			// rule.
			if(!StringUtils.equals("success", s)){
				LogUtil.getCoreLog().warn("Failed to upload rule {}!", ruleNames.get(i));
			}
		}
	}
	
	/**
	 * Though it extends Thread, it is only passed to the executor as a Runnable, so run executes
	 * on a pool thread.
	 */
	class BaselineTask extends Thread{
		private String path;
		private String jsonSetting;
		public BaselineTask(String path, String jsonSetting){
			this.path = path;
			this.jsonSetting = jsonSetting;
		}
		public void run(){
			String s = ADFRuleService.runRule(path, jsonSetting);
			LogUtil.getCoreLog().info("runRule returned:{}, cost:{}", s, LogUtil.cost());
		}
		
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		public String getJsonSetting() {
			return jsonSetting;
		}
		public void setJsonSetting(String jsonSetting) {
			this.jsonSetting = jsonSetting;
		}
		
		
	}
}
