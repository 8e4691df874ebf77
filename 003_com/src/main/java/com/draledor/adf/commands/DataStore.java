package com.draledor.adf.commands;

import com.gemstone.gemfire.cache.CacheClosedException;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.draledor.adf.grid.events.DataStoreEvent;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.WorkPathHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.VersionUtils;

import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts a data server of the grid: a GemFire peer cache with a cache server, joining the grid's
 * locators, built from its Spring XML. Once the context is up DataStoreEvent("STARTED") is
 * published, and DataStoreLifeCycleListener finishes the start (hot deploys, master, paths).
 */
public class DataStore {
	@Option(name = "-name", usage = "DataStore name,default:node0,node1...")
	private String name;

	@Option(name = "-configXml", usage = "DataStore config file")
	private String configXml = "ds-datastore.xml";

	@Option(name = "-port", usage = "Cache server port,default:0 (any free port)")
	private int port = 0;

	@Option(name = "-r", usage = "reset work path")
	private boolean reset = false;

	/**
	 * The data server of this JVM: main starts this instance, so events sent through getInstance
	 * reach its context.
	 */
	private static final DataStore dsInstance = new DataStore();
	private ClassPathXmlApplicationContext mainContext;

	/**
	 * Spring profile of the beans only the master grid hosts (the _HOST regions).
	 */
	private static final String MASTER_PROFILE = "master";

	public static final DataStore getInstance() {
		return dsInstance;
	}

	private DataStore() {
	}

	public static void main(String[] args) throws Exception {
		DataStore.getInstance().start(args);
	}

	public void start(String[] args) {
		basicStart(args);
		waitForComplete();
	}

	/**
	 * Publishes the event in the data server's context.
	 */
	public void sendEvent(ApplicationEvent e) {
		mainContext.publishEvent(e);
	}

	@SuppressWarnings("deprecation")
	public void waitForComplete() {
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
		LogUtil.getCoreLog().info("DataStore stopped.\n");
		mainContext.close();
		System.exit(0);
	}

	/**
	 * A failure before the context is up ends the JVM with -1.
	 */
	public void basicStart(String[] args) {
		try {
			ADFConfigHelper.initConfig();
			ADFRuntime.getRuntime().setNodeType(ADFConfigHelper.TYPES.DATASTORE);

			VersionUtils.findLocalVersion();
			CmdLineParser cp = new CmdLineParser(this);
			cp.parseArgument(args);

			// Read by the cache server of the DataStore XML.
			ADFConfigHelper.setProperty("serverPort", port);

			if (reset) {
				ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.ADF_NODE_RESET, reset);
			}
			// e.g. work/datastore/node0
			name = WorkPathHelper.verifyServerName(ADFConfigHelper.ITEMS.GS_WORK, "datastore", name);
			StringBuilder buil = new StringBuilder();
			buil.append(ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.GS_WORK)).append("/").append("datastore")
					.append("/").append(name);

			ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NODE_WORK_DIR, buil.toString());
			ADFConfigHelper.setMemberName(name);
			ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NODE_TYPE, "datastore");

			ADFConfigHelper.initLog4j("log4j2-server.xml");
			ADFConfigHelper.dump();
			LogUtil.getCoreLog().info("DataStore starting at {} with cache server port:{} ...", ADFConfigHelper.getMemberName(), port);

			mainContext = new ClassPathXmlApplicationContext(new String[] { configXml }, false);
			mainContext.setValidating(true);
			if (ADFRuntime.getRuntime().isMaster()) {
				mainContext.getEnvironment().addActiveProfile(MASTER_PROFILE);
			}
			mainContext.refresh();
			mainContext.registerShutdownHook();

			sendEvent(new DataStoreEvent(DataStoreEvent.STARTED));
			LogUtil.getCoreLog().info("DataStore started with name: {}.", ADFConfigHelper.getMemberName());
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.getCoreLog().error("DataStore starting", e);
			System.exit(-1);
		}
	}
}
