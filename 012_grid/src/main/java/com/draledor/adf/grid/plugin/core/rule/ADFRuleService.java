/*
 * Static pass-through to a RuleRemoteService that returns each remote result unchanged and holds
 * no state. Rule uploads and name listings are bound with IBiz.remote to the pool of the
 * connection from findMaserConnection. Running, status, statistics and content queries take a
 * proxy from IBiz.lookup, with no server chosen here.
 */
package com.draledor.adf.grid.plugin.core.rule;

import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.grid.connect.GridConnection;
import com.draledor.adf.grid.plugin.core.rule.function.RuleRemoteService;
import com.draledor.adf.grid.support.hybrid.ADFHybridCacheManager;

import java.util.List;
import java.util.Map;

public class ADFRuleService {

	public static String uploadRule(String ruleName, String ruleContent) {
		//the first server will be the rule master
		IRemoteService<RuleRemoteService> srv = IBiz.remote(RuleRemoteService.class);
		// Upload and listing both use this same connection, so the names listed come from the pool
		// the rules were uploaded to.
		GridConnection conn = ADFHybridCacheManager.getInstance().findMaserConnection();
		String ret =srv.onServer(conn.getPool()).uploadRule(ruleName, ruleContent);
		return ret;
	}
	
	public static List<String> listRuleNames() {
		IRemoteService<RuleRemoteService> srv = IBiz.remote(RuleRemoteService.class);
		GridConnection conn = ADFHybridCacheManager.getInstance().findMaserConnection();
		List<String> ret =srv.onServer(conn.getPool()).listRuleNames();
		return ret;
	}
	
	//run the rule on server side
	public static String runRule(String gridPath, String settings ) {
		// Unlike upload, no connection pool is chosen here; whatever target IBiz.lookup resolves
		// to handles the call.
		RuleRemoteService irs = IBiz.lookup(RuleRemoteService.class);
		String ret = irs.runRule(gridPath, settings);
		return ret;				
	}
	
	public static String getRunStatus(String gridPath) {
		RuleRemoteService irs = IBiz.lookup(RuleRemoteService.class);
		String ret = irs.getRunStatus(gridPath);
		return ret;		
	}
	
	public static Map getStatics(String gridPath, String ruleType,  String column) {
		RuleRemoteService irs = IBiz.lookup(RuleRemoteService.class);
		Map ret = irs.getStatics(gridPath, ruleType, column);
		return ret;				

	}
	
	public static Map listAllRuleContents() {
		RuleRemoteService irs = IBiz.lookup(RuleRemoteService.class);
		Map ret = irs.listAllRuleContents();
		return ret;				
	}
	
	public static String getStatistics(String regionPath) {
		RuleRemoteService irs = IBiz.lookup(RuleRemoteService.class);
		String ret = irs.getStatistics(regionPath);
		return ret;						
	}
}
