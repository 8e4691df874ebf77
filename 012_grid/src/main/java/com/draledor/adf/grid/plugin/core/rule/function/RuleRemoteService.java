/*
 * Exposes rule management and data-check runs as remote server methods. Upload, listing, content,
 * status and statistics calls hand straight off to RuleRegionHelper or RuleResultHelper. Both run
 * methods first call startRuleRunning for the path and stop with a failure string when it returns
 * false. Once a run has started, the finally block parses the settings JSON and calls
 * finishRuleRunning with the export URL and the result text, whether the run succeeded or threw.
 * runRule delegates the check to DataCheckService on a server for the path, while runRule_v1
 * gathers per-region results, appends an aggregation result and merges them.
 */
package com.draledor.adf.grid.plugin.core.rule.function;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteMethod.InvokeTypes;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@RemoteService(value = "com.draledor.adf.grid.rule.RuleService", securityCheckFlag = false)
public class RuleRemoteService {
	
	

	final public static String srvID = "com.draledor.adf.grid.rule.RuleService";
	
	@RemoteMethod(type=InvokeTypes.ON_SERVER)
	public String uploadRule(String ruleName, String ruleContent) {
		boolean ret = RuleRegionHelper.uploadRule(ruleName, ruleContent);
		// The helper's boolean becomes a plain status string for remote callers.
		return ret ? "success" : "failed";
	}

	@RemoteMethod(type=InvokeTypes.ON_SERVER)
	public List<String> listRuleNames() {
		return RuleRegionHelper.listRuleNames();
	}
	
	@RemoteMethod(type=InvokeTypes.ON_SERVER)
	public Map<String, String> listAllRuleContents() {
		// Names are listed first, then the contents are fetched for exactly that list.
		return RuleRegionHelper.getRuleContents(RuleRegionHelper.listRuleNames());
	}

	@RemoteMethod(type=InvokeTypes.ON_SERVER)
	public Map<String, String> getRuleContents(List<String> ruleNames) {
		return RuleRegionHelper.getRuleContents(ruleNames);
	}

	@RemoteMethod(type=InvokeTypes.ON_SERVER)
	public String uploadRuleForRegion(String gridPath, String ruleContent) {
		boolean ret = RuleRegionHelper.uploadRuleForRegion(gridPath, ruleContent);
		return ret ? "success" : "failed: may be another check is running.";
	}


	@RemoteMethod(type=InvokeTypes.ON_SERVER)
	public String runRule(@Path String gridPath, String settings) {
		String results = null;
		// This return comes before the try, so the finally block is skipped and finishRuleRunning
		// is not called for a run that never started here.
		if(!RuleRegionHelper.startRuleRunning(gridPath, settings)) {
			LogUtil.getCoreLog().warn("Another process is running rule for {}", new Object[]{gridPath});
			return "failed: has another running job";
		}
		try {

			IRemoteService<DataCheckService> irs = IBiz.remote(DataCheckService.class);
			// onServer(gridPath) gives a proxy, so processDataRule runs through the remote
			// framework rather than on this object.
			DataCheckService runner = irs.onServer(gridPath);
			results = runner.processDataRule(gridPath);

			return results;

		} catch (Throwable t) {
			// results is set before rethrowing so the finally block records the failure text;
			// callers receive the error wrapped in ADFException.
			results = "failed: " + t.getMessage();
			LogUtil.getCoreLog().error("failed to run rule on " + gridPath, t);
			throw new ADFException(t);
		} finally {
			
			

			@SuppressWarnings({
				"unchecked", "rawtypes"
			})
			HashMap<String, String> mapSettings = JsonUtils.jsonToObject(settings, HashMap.class);
				// A null map from the settings JSON leaves exportURL null; results may also be
				// null if a return path never assigned it.
				String exportURL = mapSettings == null ? null : mapSettings.get("exportURL");
				RuleRegionHelper.finishRuleRunning(gridPath, exportURL, results);
		}
	}
	


	/**
	 * 分区region通过onRegion调用runRuleOnRegion，否则在本地调用runRuleOnRegion。
	 */
	@RemoteMethod(type=InvokeTypes.ON_SERVER)
	public String runRule_v1(@Path String gridPath, String settings) {
		String results = null;
		if(!RuleRegionHelper.startRuleRunning(gridPath, settings)) {
			LogUtil.getCoreLog().warn("Another process is running rule for {}", new Object[]{gridPath});
			return "failed: has another running job";
		}
		try {

			IRemoteService<RuleRemoteService> irs = IBiz.remote(RuleRemoteService.class);
			
			List<String> retLine = null;
			Region r = RegionHelper.getRegion(gridPath);
			// For a partitioned region, onRegion routes runRuleOnRegion to the members holding the
			// data; other regions run it in this process.
			if (PartitionRegionHelper.isPartitionedRegion(r)) {
				retLine = irs.onRegion(gridPath).runRuleOnRegion(gridPath);
			} else {
				retLine = this.runRuleOnRegion(gridPath);
			}
			
			String retAggr = RuleServiceImpl.runAggregationRule(gridPath);
			
			// Only when both the line results and the aggregation result are null is the run
			// reported as returning nothing.
			if(retLine == null && retAggr == null) {
				results = "failed: no return";
			} else {
				List<String> retall = new ArrayList<>();
				if(retLine != null) retall.addAll(retLine);
				if(retAggr != null) retall.add(retAggr);
				 // For example, two line results plus one aggregation result give a three-element
				 // list passed to mergeRunResults with 0L.
				 results = RuleServiceImpl.mergeRunResults(retall, 0L);
			}
			
			return results;

		} catch (Throwable t) {
			results = "failed: " + t.getMessage();
			LogUtil.getCoreLog().error("failed to run rule on " + gridPath, t);
			throw new ADFException(t);
		} finally {
			@SuppressWarnings({
				"unchecked", "rawtypes"
			})
			HashMap<String, String> mapSettings = JsonUtils.jsonToObject(settings, HashMap.class);
				String exportURL = mapSettings == null ? null : mapSettings.get("exportURL");
				RuleRegionHelper.finishRuleRunning(gridPath, exportURL, results);
		}		
	}	

	/**
	 * 在持有该region的物理节点上运行。
	 */
	@RemoteMethod(type=InvokeTypes.ON_REGION)
	public List<String> runRuleOnRegion(@Path String gridPath) {
		String s = RuleServiceImpl.runRuleOnRegion(gridPath);
		LogUtil.getCoreLog().debug("dummy##### gridPath={}, s={}", new Object[]{gridPath, s});
		List<String> ret = new ArrayList<String>();
		// The single result string is wrapped in a list because runRuleOnRegion returns
		// List<String>.
		ret.add(s);
		
		return ret;
	}	
	
	
	@RemoteMethod(type=InvokeTypes.ON_SERVER)
	public String  getRunStatus(@Path String gridPath) {
		return RuleRegionHelper.getRunStatus(gridPath);
	}

	@RemoteMethod(type=InvokeTypes.ON_SERVER)
	public Map  getStatics(@Path String gridPath, String ruleType, String column) {
		return RuleRegionHelper.getStatics(gridPath, ruleType, column);
	}

	/**
	 * Determine whether data checking is running on the specific region.
	 */
	@RemoteMethod(type=InvokeTypes.ON_SERVER)
	public boolean isRuleRunning(@Path String regionPath) {
		return RuleRegionHelper.isRuleRunning(regionPath);
	}


	@RemoteMethod(type=InvokeTypes.ON_SERVER)
	public String getStatistics(@Path String regionPath) {
		String report = RuleResultHelper.getReport(regionPath);
		// An empty report string is returned as null, so callers see one value for "no report".
		if (StringUtils.isEmpty(report)) return null;
		else return report;
	}
}
