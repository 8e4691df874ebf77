package com.draledor.adf.grid.support.ldap;

import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * The LDAP settings, read from ldap.properties on the classpath. reloadProperties reads the file
 * again, so a changed file takes effect once the LDAP context sources are refreshed.
 */
public class LdapConfigHelper {

	public static final String CONFIG_FILE = "ldap.properties";

	/** the server, e.g. ldap://127.0.0.1:10389 */
	public static final String URL = "ldap.url";
	/** the account that searches users and groups */
	public static final String MANAGER_DN = "ldap.manager.dn";
	public static final String MANAGER_PASSWORD = "ldap.manager.password";
	/** where users are, and the filter that finds one by user name ({0}) */
	public static final String USER_BASE = "ldap.user.base";
	public static final String USER_FILTER = "ldap.user.filter";
	/** where groups are, the filter that finds a user's groups ({0}: the user's DN), the attribute naming a group */
	public static final String GROUP_BASE = "ldap.group.base";
	public static final String GROUP_FILTER = "ldap.group.filter";
	public static final String GROUP_NAME_ATTRIBUTE = "ldap.group.name.attribute";

	private static volatile Properties properties;

	public static void reloadProperties() {
		properties = load();
		LogUtil.getCoreLog().info("LDAP settings reloaded from {}", CONFIG_FILE);
	}

	public static String getProperty(String key) {
		if (properties == null) {
			properties = load();
		}
		return properties.getProperty(key);
	}

	private static Properties load() {
		URL url = LdapConfigHelper.class.getClassLoader().getResource(CONFIG_FILE);
		if (url == null) {
			throw new ADFException("LDAP config file " + CONFIG_FILE + " not found on the classpath");
		}
		Properties props = new Properties();
		try {
			URLConnection connection = url.openConnection();
			// read the file as it is now, not a copy cached by an earlier read
			connection.setUseCaches(false);
			try (InputStream in = connection.getInputStream()) {
				props.load(in);
			}
		} catch (IOException e) {
			throw new ADFException("Failed to load LDAP config file " + url, e);
		}
		return props;
	}
}
