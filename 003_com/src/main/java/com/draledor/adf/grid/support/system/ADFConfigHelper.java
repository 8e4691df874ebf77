package com.draledor.adf.grid.support.system;

import com.gemstone.gemfire.admin.internal.InetAddressUtil;
import com.gemstone.gemfire.cache.CacheFactory;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Settings of the running ADF program (locator, data server, client or computing node), held in
 * one Properties. initConfig loads a properties file from the classpath (or the file system) into
 * it; setProperty changes one value. Every value loaded or set is also copied to the JVM system
 * properties, so Spring XML placeholders and log4j2 configs (${sys:...}) can use it.
 */
public class ADFConfigHelper {

	/**
	 * The settings file initConfig() reads.
	 */
	public static final String DEFAULT_CONFIG = "adf.properties";

	private static final Pattern LOCATOR_PORT = Pattern.compile("\\[(\\d+)\\]");

	/**
	 * Known settings: the property key each is stored under, and the value used when it is not set.
	 */
	public enum ITEMS {
		SYSTEM_NAME("system.name", null),
		SYSTEM_GRIDNAME("system.gridname", null),
		SYSTEM_WAN_AREA("system.wan.area", null),
		AS_MASTER_GRID("as.master.grid", "false"),
		AUTH_MODE("auth.mode", ""),
		GRID_AUTHENTICATION_ENABLED("security.grid.authenticate.enabled", "false"),
		SECURITY_SYNC_RATE_HOURS("security.sync.rate.hours", "1"),
		SECURITY_SYNC_SINGLE_INTERVAL("security.sync.single.interval", "60000"),
		CLINET_MULTIPLE_USER("client.multiple.user.enabled", "false"),
		NAMING_SERVER("naming.server", null),
		LOCATORS("locators", null),
		BINDIP("bindip", null),
		JMX_MANAGER_PORT("jmx.manager.port", null),
		HTTP_PLUGIN_BIND_ADDRESS("http.plugin.bind.address", null),
		HTTP_PLUGIN_PORT("http.plugin.port", null),
		GS_HOME("gs.home", null),
		GS_WORK("gs.work", null),
		NODE_NAME("node.name", null),
		NODE_TYPE("node.type", null),
		NODE_WORK_DIR("node.work.dir", null),
		ADF_NODE_RESET("adf.node.reset", "false"),
		ADF_VERSION_NO("adf.version.no", ""),
		ADF_PARTITION_LISTENER("adf.partition.listener", "true"),
		GRID_META_VISIBLE("grid.meta.visible", "true"),
		GRID_OPLOG_META("grid.oplog.meta", "10"),
		GRID_OPLOG_QUEUE("grid.oplog.queue", "100"),
		GRID_STATUS_THREAD_INTERVAL("grid.status.thread.interval", "60"),
		ASYNC_BQUEUE_SIZE("async.bqueue.size", "10000"),
		ASYNC_QUEUE_BATCH_SIZE("async.queue.batch.size", "100"),
		ASYNC_QUEUE_INTERVAL("async.queue.interval", "5"),
		ASYNC_QUEUE_DISP_THREADS("async.queue.disp.threads", "5"),
		LUCENE_BATCHSIZE("lucene.batchsize", "1000"),
		LUCENE_OPLOG("lucene.oplog", "100"),
		LUCENE_STATISTIC("lucene.statistic", "false"),
		LUCENE_AUTO_RECOVER("lucene.auto.recover", "true"),
		LUCENE_DIRECTORY("lucene.directory", "");

		private final String key;
		private final String defaultValue;

		private ITEMS(String key, String defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		public String getKey() {
			return key;
		}

		public String getDefaultValue() {
			return defaultValue;
		}
	}

	/**
	 * Kinds of ADF node a JVM runs as.
	 */
	public enum TYPES {
		CLIENT, LOCATOR, DATASTORE
	}

	/**
	 * All loaded and set values. 004 GridUtils reads this field by reflection.
	 */
	private static Properties serverConfig = new Properties();

	/**
	 * The log4j2 config applied by initLog4j(); the last one given to initLog4j(file).
	 */
	private static String log4jFile = "log4j2.xml";

	public static void initConfig() {
		initConfig(DEFAULT_CONFIG);
	}

	/**
	 * Adds the values of the file to the settings; values already set and not in the file stay.
	 */
	public static void initConfig(String file) {
		Properties props = new Properties();
		try (InputStream in = openResource(file)) {
			props.load(in);
		} catch (IOException e) {
			throw new ADFException("Failed to load config file:" + file, e);
		}
		for (String key : props.stringPropertyNames()) {
			setProperty(key, props.getProperty(key));
		}
	}

	public static void initLog4j() {
		URL url = findResource(log4jFile);
		if (url == null) {
			throw new ADFException("Log4j2 config file:" + log4jFile + " not found!");
		}
		try {
			URI uri = url.toURI();
			LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
			ctx.setConfigLocation(uri);
		} catch (Exception e) {
			throw new ADFException("Failed to apply log4j2 config file:" + log4jFile, e);
		}
	}

	public static void initLog4j(String file) {
		log4jFile = file;
		initLog4j();
	}

	public static String getProperty(ITEMS item) {
		return serverConfig.getProperty(item.getKey(), item.getDefaultValue());
	}

	public static String getConfig(ITEMS item) {
		return getProperty(item);
	}

	public static String getProperty(String key) {
		return serverConfig.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return serverConfig.getProperty(key, defaultValue);
	}

	public static void setProperty(ITEMS item, Object value) {
		setProperty(item.getKey(), value);
	}

	/**
	 * A null value removes the key.
	 */
	public static void setProperty(String key, Object value) {
		if (value == null) {
			serverConfig.remove(key);
			System.clearProperty(key);
			return;
		}
		serverConfig.setProperty(key, String.valueOf(value));
		System.setProperty(key, String.valueOf(value));
	}

	public static boolean getBoolean(ITEMS item) {
		return Boolean.parseBoolean(getProperty(item));
	}

	public static boolean getBoolean(String key) {
		return Boolean.parseBoolean(getProperty(key));
	}

	public static Integer getInteger(ITEMS item) {
		return Integer.valueOf(getProperty(item));
	}

	public static Integer getInteger(String key) {
		return Integer.valueOf(getProperty(key));
	}

	public static Long getLong(String key) {
		return Long.valueOf(getProperty(key));
	}

	/**
	 * The port of the first locator in LOCATORS ("host[port],host[port]"), or null when none is
	 * set.
	 */
	public static Integer getDefaultLocatorPort() {
		String locators = getProperty(ITEMS.LOCATORS);
		if (locators == null) {
			return null;
		}
		Matcher m = LOCATOR_PORT.matcher(locators);
		if (m.find()) {
			return Integer.valueOf(m.group(1));
		}
		return null;
	}

	/**
	 * The locators of this grid, "host[port],host[port]".
	 */
	public static String getDefaultLocatorAdddress() {
		return getProperty(ITEMS.LOCATORS);
	}

	public static String getMemberName() {
		return getProperty(ITEMS.NODE_NAME);
	}

	public static void setMemberName(String name) {
		setProperty(ITEMS.NODE_NAME, name);
	}

	public static String getNodeName() {
		return getProperty(ITEMS.NODE_NAME);
	}

	/**
	 * The GemFire member id of this JVM's cache.
	 */
	public static String getMemberId() {
		return CacheFactory.getAnyInstance().getDistributedSystem().getDistributedMember().getId();
	}

	public static String getWorkPath() {
		return getProperty(ITEMS.GS_WORK);
	}

	public static String getHomePath() {
		return getProperty(ITEMS.GS_HOME);
	}

	/**
	 * Replaces "localhost" in an address list with this machine's host name, so the addresses
	 * mean the same thing on other machines.
	 */
	public static String processLocalhost(String addresses) {
		return addresses.replace("localhost", InetAddressUtil.createLocalHost().getHostName());
	}

	/**
	 * Logs every setting: the known items (with their defaults) and all other loaded keys.
	 */
	public static void dump() {
		Map<String, String> all = new TreeMap<String, String>();
		for (ITEMS item : ITEMS.values()) {
			all.put(item.getKey(), getProperty(item));
		}
		for (String key : serverConfig.stringPropertyNames()) {
			all.put(key, serverConfig.getProperty(key));
		}
		StringBuilder buf = new StringBuilder("ADF config:");
		for (Map.Entry<String, String> e : all.entrySet()) {
			buf.append("\n\t").append(e.getKey()).append("=").append(e.getValue());
		}
		LogUtil.getCoreLog().info(buf.toString());
	}

	private static URL findResource(String file) {
		URL url = Thread.currentThread().getContextClassLoader().getResource(file);
		if (url == null) {
			url = ADFConfigHelper.class.getClassLoader().getResource(file);
		}
		if (url == null) {
			File f = new File(file);
			if (f.isFile()) {
				try {
					url = f.toURI().toURL();
				} catch (IOException e) {
					throw new ADFException("Bad file name:" + file, e);
				}
			}
		}
		return url;
	}

	private static InputStream openResource(String file) throws IOException {
		URL url = findResource(file);
		if (url == null) {
			throw new ADFException("Config file:" + file + " not found!");
		}
		return url.openStream();
	}
}
