/*
 * Gfsh shell commands that run one method of a remote service and list remote services or their
 * methods, turning what they get into result tables. The execute command hands its options to a
 * client call and returns either an error line or one row per member. The two list commands fetch
 * a distributed manager MBean through the cache's management service, parse the JSON string each
 * member reports, and give each member its own section and table. Small helpers add rows so that
 * each table's column names stay in one place. Outside the shell VM the commands are always
 * available; inside it they need a connected, ready shell.
 */
package com.gemstone.gemfire.management.internal.cli.commands;

import static com.gemstone.gemfire.management.internal.cli.i18n.CliStringsExt.*;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.management.ManagementService;
import com.gemstone.gemfire.management.cli.CliMetaData;
import com.gemstone.gemfire.management.cli.Result;
import com.gemstone.gemfire.management.internal.SystemManagementService;
import com.gemstone.gemfire.management.internal.cli.CliUtil;
import com.gemstone.gemfire.management.internal.cli.result.CompositeResultData;
import com.gemstone.gemfire.management.internal.cli.result.ResultBuilder;
import com.gemstone.gemfire.management.internal.cli.result.TabularResultData;
import com.gemstone.gemfire.management.internal.cli.shell.Gfsh;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.grid.mbean.adfmanager.distributed.DistributedAdfManagerMXBean;
import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.utils.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;

public class RemoteServiceCommands implements CommandMarker {

	private Gfsh getGfsh() {
		return Gfsh.getCurrentInstance();
	}

	/**
	 * The three strings here repeat the command names defined as constants and must stay equal to
	 * them, or the availability check stops applying to those commands.
	 */
	@CliAvailabilityIndicator({ "execute remoteservice", "list remoteservices", "list remoteservice methods" })
	public boolean functionCommandsAvailable() {
		boolean isAvailable = true;
		// Here the Gfsh instance is fetched twice, so a missing shell and a shell that is not yet
		// connected both turn the commands off.
		if (CliUtil.isGfshVM()) {
			isAvailable = (getGfsh() != null && getGfsh().isConnectedAndReady());
		}
		return isAvailable;
	}

	/**
	 * Options left out by the user arrive as their empty defaults rather than null, because each
	 * optional one declares an unspecified default.
	 */
	@CliCommand(value = EXECUTE_REMOTESERVICE, help = EXECUTE_REMOTESERVICE__HELP)
	@CliMetaData(relatedTopic = { TOPIC_REMOTE_SERVICE })
	public Result executeRemoteService(
			@CliOption(key = EXECUTE_REMOTESERVICE__ID, mandatory = true, help = EXECUTE_REMOTESERVICE__ID__HELP) String srvId,
			@CliOption(key = EXECUTE_REMOTESERVICE__METHOD, mandatory = true, help = EXECUTE_REMOTESERVICE__METHOD__HELP) String method,
			@CliOption(key = EXECUTE_REMOTESERVICE__PATH, unspecifiedDefaultValue = "", help = EXECUTE_REMOTESERVICE__PATH__HELP) String path,
			@CliOption(key = EXECUTE_REMOTESERVICE__ARGUMENTS__TYPE, unspecifiedDefaultValue = "", help = EXECUTE_REMOTESERVICE__ARGUMENTS__TYPE__HELP) String[] parameterTypes,
			@CliOption(key = EXECUTE_REMOTESERVICE__ARGUMENTS__VALUE, unspecifiedDefaultValue = "", help = EXECUTE_REMOTESERVICE__ARGUMENTS__VALUE__HELP) String[] paramterValues,
			@CliOption(key = EXECUTE_REMOTESERVICE__RESULTCOLLECTOR, unspecifiedDefaultValue = "", help = EXECUTE_REMOTESERVICE__RESULTCOLLECTOR__HELP) String resultCollector,
			@CliOption(key = EXECUTE_REMOTESERVICE__FILTER, unspecifiedDefaultValue = "", help = EXECUTE_REMOTESERVICE__FILTER__HELP) String[] filters,
			@CliOption(key = EXECUTE_REMOTESERVICE__INVOKETYPE, unspecifiedDefaultValue = "", help = EXECUTE_REMOTESERVICE__INVOKETYPE__HELP) String invokeType) {
		CompositeResultData executeFunctionResultTable = ResultBuilder.createCompositeResultData();

		TabularResultData resultTable = executeFunctionResultTable.addSection().addTable("Table1");
		String headerText = "Execution summary";
		resultTable.setHeader(headerText);
		
		// The fourth argument is passed as null and the last as true. Below, a String result
		// becomes an error, a Map becomes rows, and any other value, null included, leaves a table
		// with only its header.
		Object result = IBiz.executeRemoteService(srvId, method, path, null,
				parameterTypes, paramterValues, resultCollector, filters, invokeType, true);
		
		// The message of a failed call comes back as text and is returned at once as an error, so
		// no summary table is built for it.
		if (result instanceof String) {
			return ResultBuilder.buildResult(ResultBuilder.createErrorResultData().setErrorCode(400).addLine((String) result));
		}
		// Each entry becomes one row, with the map key in the member column and the value's
		// toString in the result column, in the map's iteration order.
		if (result != null && result instanceof Map) {
			Map<String, Object> extractResultData = (Map<String, Object>) result;

			for (Iterator<String> it = extractResultData.keySet().iterator(); it
					.hasNext();) {
				// Get The MemberNameIDList
				String memberId =  it.next();
				// Get The Function Execution Result
				Object resultData = extractResultData.get(memberId);
				// UpDate The result TableData
				toTabularResultData(resultTable, memberId, resultData.toString());
			}
		} 
		
		return ResultBuilder.buildResult(resultTable);
	}
	
	/**
	 * Each accumulate call appends one value to the named column, so the two calls must stay
	 * paired to keep both columns the same length.
	 */
	private void toTabularResultData(TabularResultData table, String memberId, String memberResult){
		table.accumulate("Member ID/Name", memberId);
		table.accumulate("Function Execution Result", memberResult);
	}

	@CliCommand(value = LIST_REMOTESERVICE, help = LIST_REMOTESERVICE)
	@CliMetaData(relatedTopic = { TOPIC_REMOTE_SERVICE })
	public Result listRemoteService() {
		CompositeResultData executeFunctionResultTable = ResultBuilder
				.createCompositeResultData();

		// The management service comes from this process's cache, and the MBean is looked up in
		// its JMX adapter by a distributed object name.
		SystemManagementService service = (SystemManagementService)ManagementService.getManagementService(CacheFactory.getAnyInstance());
		ObjectName objectName = MBeanUtil.getDistributedObjectName("ADFManager", "ManagerMbean");
		DistributedAdfManagerMXBean mxBean = (DistributedAdfManagerMXBean) service.getJMXAdapter().getMBeanObject(objectName);
		
		// With no MBean, or no map from it, the result is an empty composite with no sections.
		if (mxBean != null) {
			Map<String, String> map = mxBean.findInstanceMap(MBeanUtil.AdfAttributesTypes.hotRemoteService.name());
			if (map != null){
				for (Map.Entry<String, String> entry : map.entrySet()) {
					String memberName = entry.getKey();

					TabularResultData resultTable = executeFunctionResultTable.addSection().addTable(memberName);
					resultTable.setHeader(memberName);
					
					// Each member's value is a JSON object from bean name to class name. For
					// example, {"a":"x.A","b":"y.B"} gives the rows (member, a, x.A) and ("", b,
					// y.B).
					Map<String, String> valueMap = (Map<String, String>) JsonUtils.jsonToObject(entry.getValue(), Map.class);
					for (Map.Entry<String, String> item : valueMap.entrySet()){
						toTabularListRemoteService(resultTable, memberName, item.getKey(), item.getValue());
						// the member name is shown only on the first row of its table
						memberName = "";
					}
					// A closing row puts the count in the member column, for example "totalCount:
					// 2" for the two beans above, with empty bean and class cells.
					toTabularListRemoteService(resultTable, "totalCount: " + valueMap.size(), "" ,"");
				}
			}
		}
		
		return ResultBuilder.buildResult(executeFunctionResultTable);
	}
	
	/**
	 * Used for both the bean rows and the closing count row, so all three columns gain one value
	 * per call.
	 */
	private void toTabularListRemoteService(TabularResultData table, String memberId, String beanName, String className){
		table.accumulate("Member ID/Name", memberId);
		table.accumulate("Bean Name", beanName);
		table.accumulate("Class Name", className);
	}

	/**
	 * Builds one section per member that reports methods for the given service id.
	 */
	@CliCommand(value = LIST_REMOTESERVICE_METHODS, help = LIST_REMOTESERVICE_METHODS)
	@CliMetaData(relatedTopic = { TOPIC_REMOTE_SERVICE })
	public Result listRemoteServiceMethod(
			@CliOption(key = EXECUTE_REMOTESERVICE__ID, mandatory = true, help = EXECUTE_REMOTESERVICE__ID__HELP) String srvId) {
		CompositeResultData executeFunctionResultTable = ResultBuilder
				.createCompositeResultData();

		SystemManagementService service = (SystemManagementService)ManagementService.getManagementService(CacheFactory.getAnyInstance());
		ObjectName objectName = MBeanUtil.getDistributedObjectName("ADFManager", "ManagerMbean");
		DistributedAdfManagerMXBean mxBean = (DistributedAdfManagerMXBean) service.getJMXAdapter().getMBeanObject(objectName);
		
		if (mxBean != null) {
			// The returned map goes from member name to a JSON array that describes that member's
			// methods.
			Map<String, String> map = mxBean.listRemoteServiceMethod(srvId);

			if (map != null){
				for (Map.Entry<String, String> entry : map.entrySet()) {
					String memberName = entry.getKey();

					TabularResultData resultTable = executeFunctionResultTable.addSection().addTable(memberName);
					resultTable.setHeader(memberName);
					
					// Each element must carry methodName, methodParamType and executeType; a
					// missing key yields null, and calling toString on it throws.
					List<HashMap<String, Object>> methods = (List<HashMap<String, Object>>) JsonUtils.jsonToObject(entry.getValue(), List.class);
					
					for (HashMap<String, Object> method : methods) {
						String methodName = method.get("methodName").toString();
						String methodParamType = method.get("methodParamType").toString();
						String executeType = method.get("executeType").toString();
						toTabularListRemoteServiceMethod(resultTable, memberName, srvId, methodName, methodParamType, executeType);
						// As in the bean listing, only the first method row of a member shows its
						// name. Unlike that listing, no count row is added.
						memberName = "";
					}
				}
			}
		}
		
		return ResultBuilder.buildResult(executeFunctionResultTable);
	}
	/**
	 * The service id fills the Bean Name column on every row, since all rows of one call describe
	 * the same service.
	 */
	private void toTabularListRemoteServiceMethod(TabularResultData table, String memberId, String srvId, String methodName, String methodParamType, String executeType){
		table.accumulate("Member ID/Name", memberId);
		table.accumulate("Bean Name", srvId);
		table.accumulate("Method Name", methodName);
		table.accumulate("Param Types", methodParamType);
		table.accumulate("Execute Type", executeType);
	}
}
