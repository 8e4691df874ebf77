/*
 * Opens a JMX connection over RMI. From main, it invokes two management operations against one
 * path, then prints a nested map of remote-service entries. connect fills the fixed URL template
 * with the host, the port and the agent name, and passes the credentials in the environment map.
 * It returns the server connection, or null when anything throws, and main stops on null before
 * making any call.
 */
package com.draledor.adf.grid.mbean.test;

import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.mbean.common.MbeanParams;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class TestJmxConnect {

	private static final Pattern REGEX_LOCATOR = Pattern
			.compile("([^,，\\[\\]]+?)(?:\\[\\d{1,5}\\]|:\\d{1,5})");
	// 根据ADF-GRID约定的JMX大全默认租户和端口
	private final static String JMX_DEFAULT_NAME = "jmxrmi";
	private final static int JMX_DEFAULT_PORT = 1089;

	private final static String JMX_URI = "service:jmx:rmi:///jndi/rmi://{0}:{1}/{2}";

	private static final SimpleType<String> List = null;


	private static MBeanServerConnection connect(String gridName,String jmxHost, int jmxPort, String userName,
			String password) {

		// A port of 0 selects the default, so connect(..., 0, ...) dials 1089.
		jmxPort=(jmxPort == 0 ? JMX_DEFAULT_PORT : jmxPort);

		try {
			JMXServiceURL uri = new JMXServiceURL(MessageFormat.format(JMX_URI, jmxHost, jmxPort + "", JMX_DEFAULT_NAME));
			Map<String, Object> env = new HashMap<String, Object>();
			// Standard JMX credentials key: a two-element array holding the user name, then the
			// password.
			env.put("jmx.remote.credentials", new String[] { userName, password });
			// Period in milliseconds at which the client's connection monitor checks the link.
			env.put("jmx.remote.x.client.connection.check.period", 1000L);

			JMXConnector connector = JMXConnectorFactory.connect(uri, env);
			MBeanServerConnection serverConnection = connector.getMBeanServerConnection();
			
			return serverConnection;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void main(String[] args) {
		MBeanServerConnection serverConnection=connect("ihub-grid", "localhost", JMX_DEFAULT_PORT, "admin", "<password>");
		if (serverConnection == null) {
			return;
		}
		
		MbeanParams params=MbeanParams
			.getParam("com.draledor.adf.grid.support.management.service.SizemService", "sizem")
			.paramStirng("/gfs/customer");
		String result1=MBeanUtil.adfManageInvoke(serverConnection,params);
		System.out.println(result1);
		
		MbeanParams params2=MbeanParams
				.getParam("com.draledor.adf.grid.support.management.service.CleanService", "clean")
				.paramStirng("/gfs/customer");
		String result2=MBeanUtil.adfManageInvoke(serverConnection,params2);
		System.out.println(result2);
		
		Map<String, Object> result = MBeanUtil.findAdfMangerBeanInstanceMap(serverConnection,MBeanUtil.AdfAttributesTypes.hotRemoteService);		
		result.keySet().iterator();
		System.out.println("====================remoteservice========================");
		System.out.println(result);
		
		for(Map.Entry<String, Object> entry : result.entrySet()){
			System.out.println(entry.getKey()+" :");
			// Each value in the hotRemoteService map is taken to be a nested map; a value of any
			// other type makes this cast throw ClassCastException.
			Map<String, Object> value =(Map)entry.getValue();
			for(Map.Entry<String, Object> serviceItem : value.entrySet()){
				System.out.println(serviceItem.getKey()+" : "+serviceItem.getValue());
			}
			System.out.println("============================================");
		}
		System.out.println("====================remoteservice end========================");
		
	}

}
