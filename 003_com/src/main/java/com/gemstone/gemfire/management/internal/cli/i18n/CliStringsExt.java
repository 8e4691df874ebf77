/*
 * Holds the command names, option keys, help texts, topic and message strings for the remote
 * service commands. It extends CliStrings, so a single static import of this class brings in both
 * the inherited constants and these.
 */
package com.gemstone.gemfire.management.internal.cli.i18n;

public class CliStringsExt extends CliStrings {
	/**
	 * The three command names are also written out literally in the commands' availability
	 * indicator, so any change here must be made there as well.
	 */
	public static final String LIST_REMOTESERVICE = "list remoteservices";
	public static final String LIST_REMOTESERVICE_METHODS = "list remoteservice methods";
	public static final String EXECUTE_REMOTESERVICE = "execute remoteservice";
	public static final String EXECUTE_REMOTESERVICE__HELP = "Execute the remote service with the specified remoteservice name.";
	
	// Topics
	public static final String TOPIC_REMOTE_SERVICE = "Remote Service";
	
	/**
	 * Option keys are the names users type after a double dash, for example --id, --method or
	 * --path.
	 */
	public static final String EXECUTE_REMOTESERVICE__ID = "id";
	public static final String EXECUTE_REMOTESERVICE__ID__HELP = "ID of the remote service to execute.";

	public static final String EXECUTE_REMOTESERVICE__METHOD = "method";
	public static final String EXECUTE_REMOTESERVICE__METHOD__HELP = "Name of the remote method to execute";
	
	public static final String EXECUTE_REMOTESERVICE__PATH = "path";
	public static final String EXECUTE_REMOTESERVICE__PATH__HELP = "Path on which the remote service will be executed.";
	public static final String EXECUTE_REMOTESERVICE__GRID = "grid";
	public static final String EXECUTE_REMOTESERVICE__GRID__HELP = "Grid on which the remote service will be executed.";
	
	/**
	 * Both argument options take comma-separated input. Per the help text, a complex value is
	 * written as a JSON string.
	 */
	public static final String EXECUTE_REMOTESERVICE__ARGUMENTS__TYPE = "argumentsTypes";
	public static final String EXECUTE_REMOTESERVICE__ARGUMENTS__TYPE__HELP = "Arguments types (Fully qualified class name) to the remote service in comma separated String format.";

	public static final String EXECUTE_REMOTESERVICE__ARGUMENTS__VALUE = "argumentsValues";
	public static final String EXECUTE_REMOTESERVICE__ARGUMENTS__VALUE__HELP = "Arguments values to the remote service in comma separated String format. For complex domain object, use json string format here";

	public static final String EXECUTE_REMOTESERVICE__RESULTCOLLECTOR = "resultCollector";
	public static final String EXECUTE_REMOTESERVICE__INVOKETYPE = "invokeType";
	public static final String EXECUTE_REMOTESERVICE__RESULTCOLLECTOR__HELP = "Fully qualified class name of the ResultCollector to instantiate for gathering results.";
	     
	/**
	 * This help text is just the list of invoke type values, ON_SERVER, ON_SERVERS and ON_REGION,
	 * given as one string.
	 */
	public static final String EXECUTE_REMOTESERVICE__INVOKETYPE__HELP = "ON_SERVER,ON_SERVERS,ON_REGION.";
	
	/**
	 * A filter narrows execution to members that hold entries for the listed keys.
	 */
	public static final String EXECUTE_REMOTESERVICE__FILTER = "filter";
	public static final String EXECUTE_REMOTESERVICE__FILTER__HELP = "Key list which causes the remote service to only be executed on members which have entries with these keys.";
	
		
	/**
	 * Message texts for the checks and failures of a remote service call: missing id, method, path
	 * or invoke type, parameter type and value conversion, bean, service or result collector
	 * loading, and a general exception.
	 */
	public static final String EXECUTE_REMOTESERVICE__MSG__MISSING_ID    = "Provide Remote Service Id";
	public static final String EXECUTE_REMOTESERVICE__MSG__MISSING_METHOD    = "Provide Remote Method";
	public static final String EXECUTE_REMOTESERVICE__MSG__LOADING_BEAN_FAIL    = "Load original bean fail";
	public static final String EXECUTE_REMOTESERVICE__MSG__LOADING_REMOTESERVICE_FAIL    = "Load remote service fail";
	public static final String EXECUTE_REMOTESERVICE__MSG__MISSING_REMOTEMETHOD    = "Remote method is missing";
	public static final String EXECUTE_REMOTESERVICE__MSG__PARAMETER_MISMATCH    = "parameterTypes not match parameterValues";
	public static final String EXECUTE_REMOTESERVICE__MSG__MISSING_PARAMETER_TYPE    = "parameterTypes is null";
	public static final String EXECUTE_REMOTESERVICE__MSG__CONVERTING_PARAMETER_TYPE_FAIL    = "Convert parameterType to Class fail";
	public static final String EXECUTE_REMOTESERVICE__MSG__CONVERTING_PARAMETER_VALUE_FAIL    = "Convert parameterValue to Object fail";
	public static final String EXECUTE_REMOTESERVICE__MSG__MISSING_PATH    = "Provide Path";
	public static final String EXECUTE_REMOTESERVICE__MSG__LOADING_RESULT_COLLECTOR_FAIL    = "Load result collector fail";
	public static final String EXECUTE_REMOTESERVICE__MSG__MISSING_INVOKETYPE    = "Invoke Type is missing";
	public static final String EXECUTE_REMOTESERVICE__MSG__EXCEPTION = "Execute remote service exception";
	

	
}
