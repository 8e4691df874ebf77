/*
 * Starts a locator node and keeps its JVM alive while the cache lives. basicStart loads
 * configuration, applies the command-line options, resolves the port, name and work directory,
 * then sets up logging and a Spring context and announces STARTED. waitForComplete then polls the
 * GemFire cache and shuts down once it is gone. start runs them in that order, and waitForComplete
 * relies on the context that basicStart creates.
 */
package com.draledor.adf.commands;

import com.gemstone.gemfire.cache.CacheClosedException;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.draledor.adf.grid.events.LocatorEvent;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.WorkPathHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.VersionUtils;

import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Locator {
	@Option(name = "-name", usage = "Locator name,default:node0,node1...")
	private String name;

	@Option(name = "-configXml", usage = "Locator config file")
	private String configXml = "ds-locator.xml";
	/**
	 * -1 is a sentinel meaning no port was given; basicStart replaces it.
	 */
	@Option(name = "-port", usage = "Locator config file")
	private int port = -1;

	@Option(name = "-r", usage = "reset work path")
	private boolean reset = false;

	private static Locator lcInstance = new Locator();
	private ClassPathXmlApplicationContext mainContext;

	private final static int defaultPort = 12345;

	public static final Locator getInstance() {
		return lcInstance;
	}

	private Locator() {
	}

	public static void main(String[] args) throws Exception {
		Locator lc = new Locator();
		lc.start(args);
	}

	public void start(String[] args) {
		basicStart(args);
		waitForComplete();
	}

	@SuppressWarnings("deprecation")
	public void waitForComplete() {
		// Polls every 500 ms; a missing or closed cache ends the wait, so a cache not yet created
		// also stops the loop at once.
		while (true) {
			GemFireCacheImpl cc = GemFireCacheImpl.getInstance();
			if (null == cc || cc.isClosed()) {
				break;
			}
			try {
				Thread.sleep(500);
			} catch (CacheClosedException ex) {
				break;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// The JVM exits with status 0 right after the context closes.
		mainContext.close();
		System.exit(0);
		LogUtil.getCoreLog().info("Locator stopped.\n");
	}

	public void basicStart(String[] args) {

		if (System.getProperty("GF6") == null) {
			System.setProperty("GF6", "");
		}
		try {
			ADFConfigHelper.initConfig();
			ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.GRID_META_VISIBLE, "false");
			ADFRuntime.getRuntime().setNodeType(ADFConfigHelper.TYPES.LOCATOR);

			// Arguments are parsed after initConfig, so command-line values override the
			// configured defaults.
			VersionUtils.findLocalVersion();
			CmdLineParser cp = new CmdLineParser(this);
			cp.parseArgument(args);

			// Port precedence is -port, then the configured default locator port, then 12345; e.g.
			// with no -port and no configured default, port becomes 12345.
			if (port == -1) {
				if (null != ADFConfigHelper.getDefaultLocatorPort()) {
					port = ADFConfigHelper.getDefaultLocatorPort();
				} else {
					port = defaultPort;
				}
			}
			ADFConfigHelper.setProperty("locatorPort", port);

			if (reset) {
				ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.ADF_NODE_RESET, reset);
			}
			// The name is checked against the locator work area under GS_WORK and replaced by the
			// returned value, which is used from here on.
			name = WorkPathHelper.verifyServerName(ADFConfigHelper.ITEMS.GS_WORK, "locator", name);
			StringBuilder buil = new StringBuilder();

			// Builds the node directory as <GS_WORK>/locator/<name>.
			buil.append(ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.GS_WORK)).append("/").append("locator")
					.append("/").append(name);

			ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NODE_WORK_DIR, buil.toString());
			ADFConfigHelper.setMemberName(name);
			ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NODE_TYPE.name(), "locator");

			ADFConfigHelper.initLog4j("log4j2-server.xml");
			ADFConfigHelper.dump();
			LogUtil.getCoreLog().info("Locator starting at {}:{} ...", ADFConfigHelper.getMemberName(), port);

			// Passing false defers refresh, so validation is switched on before the XML is loaded.
			mainContext = new ClassPathXmlApplicationContext(new String[] { configXml }, false);
			mainContext.setValidating(true);
			mainContext.refresh();
			mainContext.registerShutdownHook();

			// Published only after refresh succeeds; any startup exception is printed and ends
			// the JVM with -1, as DataStore does.
			mainContext.publishEvent(new LocatorEvent("STARTED"));

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
}
