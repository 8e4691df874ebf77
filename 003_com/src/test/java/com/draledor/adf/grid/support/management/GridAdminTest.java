/*
 * Integration tests that start one grid of a locator and a data server, with the async queue
 * switched on, a disk store "admd", a war under tools/webapps and a jar deployed with gfsh. They
 * call the admin services through remote proxies and check what those calls change on the grid.
 * startGrid sets up the state the tests share once, in static fields: the client pool, the ADF
 * service, the SSH server root where exports land, and the gfsh output. Checks on asynchronous
 * work poll with waitFor, and every MBean read opens its own JMX connection through jmx. Calls
 * into a namespace go through inNamespace, which sets the thread's namespace before the call and
 * clears it afterwards.
 */
package com.draledor.adf.grid.support.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.commands.TestGrid;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.manager.error.ErrorDataKey;
import com.draledor.adf.grid.namespace.ExecutionContextHelper;
import com.draledor.adf.grid.query.function.RegionDeleteFlagInitService;
import com.draledor.adf.grid.support.context.ADFMetaService;
import com.draledor.adf.grid.support.domain.Log;
import com.draledor.adf.grid.support.gemfire.GridService;
import com.draledor.adf.grid.support.management.service.AqManagerServiceImpl;
import com.draledor.adf.grid.support.management.service.BatchSettingService;
import com.draledor.adf.grid.support.management.service.CleanService;
import com.draledor.adf.grid.support.management.service.DeployJarMethodsService;
import com.draledor.adf.grid.support.management.service.ExportCsvService;
import com.draledor.adf.grid.support.management.service.RegionInfoService;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.cache.query.Struct;
import com.gemstone.gemfire.pdx.PdxInstance;

/**
 * Grid administration on a grid started from Locator and DataStore: the admin services called from
 * a client, the async queue error store, the MBeans read through the locator's JMX manager, a jar
 * deployed with gfsh (namespace "qa") and the HTTP plug-in of the locator. Exports are copied to an
 * SSH server (Apache MINA SSHD) in this JVM.
 */
public class GridAdminTest {

	/**
	 * Started once for the whole class and closed in stopGrid, so paths and services created by
	 * one test are still there for the next.
	 */
	static TestGrid grid;
	static ADFService adf;
	/**
	 * The client pool from grid.createDisk; remote proxies that target the pool, the OQL reads in
	 * entries and the path requests of createPath all go through it.
	 */
	static Pool pool;
	static SshServer sshd;
	/**
	 * Temporary folder served by the SSH server; files exported to the remote folder /out appear
	 * under its "out" folder, so tests read them straight from disk.
	 */
	static File sshRoot;
	/**
	 * Text printed by the gfsh deploy run in startGrid, kept for
	 * gfshDeployMakesTheRemoteServiceOfAJarCallableInItsNamespace.
	 */
	static String gfshOutput;

	/** The path of the deployed raw data filter, which fails the keys "bad...". */
	static final String ORDERS = "/qa/orders";

	/** The client API of the probe service of the deployed jar. */
	@RemoteServiceApi("hotDeployProbe")
	public interface IHotDeployProbe {
		/**
		 * Matches ProbeService.hello in the compiled jar, which appends the simple class name of
		 * its own class loader.
		 */
		@RemoteMethod
		String hello(String name);

		/**
		 * Answers a copy of the EVENTS list that the probe writer, listener and partition listener
		 * fill.
		 */
		@RemoteMethod
		ArrayList<String> events();
	}

	/**
	 * The order matters: the SSH server starts first because its port goes into the grid settings,
	 * the war is written before the grid starts, the pool exists before createPath, and the jar is
	 * deployed last. Setup then waits until hello answers in namespace qa, since inNamespace gives
	 * null while the service is not found.
	 */
	@BeforeClass
	public static void startGrid() throws Exception {
		// the host that exports are copied to: user adf, password secret
		sshRoot = Files.createTempDirectory("adf-scp").toFile();
		// Created up front because the exports are sent to remote folder /out and read back as
		// sshRoot/out.
		new File(sshRoot, "out").mkdirs();
		sshd = TestGrid.scpServer(sshRoot);

		grid = new TestGrid();
		// With the queue on, puts on ORDERS reach the deployed filter, and the keys it fails end
		// up in /_ADF/ERRORSTAT.
		grid.setting("adf.async.queue.enable", "true");
		// Points the export service at the in-JVM SSH server instead of a fixed port.
		grid.setting("scp.port", String.valueOf(sshd.getPort()));
		File webapps = new File(grid.home, "tools/webapps");
		webapps.mkdirs();
		// A war holding one page; httpPluginServesAWarOfItsFolder fetches it as
		// /plugin/index.html, so the war's file name is its context path.
		try (ZipOutputStream war = new ZipOutputStream(new FileOutputStream(new File(webapps, "plugin.war")))) {
			war.putNextEntry(new ZipEntry("index.html"));
			war.write("<html><body>adf plugin page</body></html>".getBytes(StandardCharsets.UTF_8));
			war.closeEntry();
		}
		grid.startGrid();

		adf = grid.connect();
		// createPath and regionInfoServiceListsPathsAndDiskStores both expect the disk store name
		// admd.
		pool = grid.createDisk("admd");
		createPath(ORDERS);

		// The qa in the file name is the namespace the probe service is called in; the second jar
		// in gfshUndeployDropsTheRemoteServicesOfTheJar uses the same form with qb.
		File jar = probeJar(new File(grid.home, "_NM_qa_NM_probe.jar"));
		// gfsh connects to the locator's JMX manager on grid.jmxPort and then deploys the jar,
		// both in one run.
		gfshOutput = grid.run("gfsh", "com.gemstone.gemfire.management.internal.cli.Launcher", "-e",
				"connect --jmx-manager=127.0.0.1[" + grid.jmxPort + "]", "-e", "deploy --jar=" + jar.getPath());
		// the data server picks the jar up within a second
		waitFor(() -> inNamespace(() -> IBiz.remote(IHotDeployProbe.class).onServer(pool).hello("x")) != null);
	}

	/**
	 * Each resource is null-checked so that a startGrid that failed part way does not add a
	 * NullPointerException here.
	 */
	@AfterClass
	public static void stopGrid() throws Exception {
		if (grid != null) {
			grid.close();
		}
		if (sshd != null) {
			sshd.stop();
		}
	}

	// ---- admin services

	@Test
	public void aqManagerServicePausesAndResumesTheQueueOfAPath() throws Exception {
		String path = ORDERS;
		// onServers disables the queue on every server, while aqEnabled is read back from a single
		// one.
		AqManagerServiceImpl aq = IBiz.remote(AqManagerServiceImpl.class).onServers(pool);
		aq.disableAq(path);
		assertFalse(IBiz.remote(AqManagerServiceImpl.class).onServer(pool).aqEnabled(path));
		// paused: the deployed filter does not see the event
		adf.onPath(path).put("bad-paused", "{\"v\":1}");
		// Waits for the queue of the path to drain to zero on all members before resuming, so the
		// check on bad-paused is not racing an event still queued.
		waitFor(() -> queueSize(path) == 0);
		IBiz.remote(AqManagerServiceImpl.class).onServers(pool).enableAq(path);
		assertTrue(IBiz.remote(AqManagerServiceImpl.class).onServer(pool).aqEnabled(path));
		adf.onPath(path).put("bad-resumed", "{\"v\":2}");
		// The resumed event does reach the filter and fails, so its error key appears; errorKey
		// wraps the key in JSON quotes to match the store.
		waitFor(() -> errorStats().containsKey(errorKey("bad-resumed", path)));
		assertFalse(errorStats().containsKey(errorKey("bad-paused", path)));
	}

	@Test
	public void regionCleanServiceEmptiesAPath() throws Exception {
		// Each test creates its own path, so entry counts are not shared with other tests.
		String path = createPath("/adm/clean");
		for (int i = 0; i < 5; i++) {
			adf.onPath(path).put("k" + i, "{\"v\":" + i + "}");
		}
		// keySetOnServer counts the keys held on the server rather than any client copy: five puts
		// give 5.
		assertEquals(5, RegionHelper.getRegion(path).keySetOnServer().size());
		// onServers(path) sends the call to the members hosting the path, not through the pool.
		IBiz.remote(CleanService.class).onServers(path).clean(path);
		assertEquals(0, RegionHelper.getRegion(path).keySetOnServer().size());
	}

	@Test
	public void regionInfoServiceListsPathsAndDiskStores() throws Exception {
		String path = createPath("/adm/info");
		adf.onPath(path).put("k1", "{\"v\":1}");
		// Keyed by region path; each value is a map of that region's attributes. The key set goes
		// in the failure message.
		Map<String, Object> regions = IBiz.remote(RegionInfoService.class).onServer(pool).findAllRegion();
		Map<?, ?> info = (Map<?, ?>) regions.get(path);
		assertNotNull(regions.keySet().toString(), info);
		assertEquals("partitioned-region", info.get("regionType"));
		assertEquals("admd", info.get("diskStoreName"));
		// One put gives entrySize 1.
		assertEquals(1, info.get("entrySize"));
		Map<String, HashMap<String, Object>> disks = IBiz.remote(RegionInfoService.class).onServer(pool).findAllDiskStore();
		assertEquals("admd", disks.get("admd").get("name"));
	}

	@Test
	public void metaServiceKeepsValuesAndSetsLogLevels() throws Exception {
		// setValue answers a message ending in " set NAME=value", here " set BATCHING=true".
		String set = IBiz.remote(ADFMetaService.class).onServer(pool).setValue("BATCHING", true);
		assertTrue(set, set.endsWith(" set BATCHING=true"));
		assertTrue(IBiz.remote(ADFMetaService.class).onServer(pool).listRemoteServices().containsKey("AqManagerService"));

		// Sent to every server; the combined result is only checked as text containing "success".
		Object changed = IBiz.remote(ADFMetaService.class).onServers(pool).changeLogLevel("adf.admin.test", "WARN");
		assertTrue(String.valueOf(changed), String.valueOf(changed).contains("success"));
		Map<String, String> levels = new HashMap<String, String>();
		// The name and level of each Log are read by reflection through field.
		for (Log log : IBiz.remote(ADFMetaService.class).onServer(pool).getAllLevel()) {
			levels.put((String) field(log, "name"), (String) field(log, "level"));
		}
		assertEquals("WARN", levels.get("adf.admin.test"));
		// A logger this test did not touch keeps its INFO level.
		assertEquals("INFO", levels.get("adf.core"));
	}

	@Test
	public void gridServiceCountsServersAndRunsNamedCallsForTheShell() throws Exception {
		// The grid runs one data server.
		assertEquals(1, IBiz.remote(GridService.class).onServer(pool).getServerCount());
		String path = createPath("/adm/queued");
		// _GRID_SERV_.getQueueSize named by text, as gfsh's "execute remoteservice" sends it: on the
		// region, a size from each member
		Object sizes = IBiz.executeRemoteService("_GRID_SERV_", "getQueueSize", path, pool,
				new String[] { "java.lang.String" }, new String[] { path }, null, null);
		assertEquals(Arrays.asList(0), sizes);
		// an unknown service gives no result
		assertNull(IBiz.executeRemoteService("noSuchService", "getQueueSize", path, pool,
				new String[] { "java.lang.String" }, new String[] { path }, null, null));
	}

	@Test
	public void batchSettingServiceSwitchesAPath() throws Exception {
		// The path is never created; only the batch setting kept under its name is checked.
		IBiz.remote(BatchSettingService.class).onServer(pool).opSolr("/adm/batch", false);
		// BatchHelper on the data server, read through its ADFManager MBean
		String isOpSolr = (String) jmx(mbs -> mbs.invoke(adfManager(mbs), "invoke",
				new Object[] { "com.draledor.adf.grid.support.management.common.BatchHelper", "isOpSolr",
						new String[] { "java.lang.String" }, new String[] { "/adm/batch" } },
				new String[] { "java.lang.String", "java.lang.String", "[Ljava.lang.String;", "[Ljava.lang.String;" }));
		assertEquals("false", isOpSolr);
	}

	@Test
	public void regionDeleteFlagInitServiceFlagsEntriesWithoutTheFlag() throws Exception {
		String path = createPath("/adm/flags");
		// entries written while the ADF writer is switched off for the path lack the reserved fields
		jmx(mbs -> mbs.invoke(adfManager(mbs), "invoke",
				new Object[] { "com.draledor.adf.grid.support.listener.CacheWriterSwitch", "switchOff",
						new String[] { "java.lang.String" }, new String[] { path } },
				new String[] { "java.lang.String", "java.lang.String", "[Ljava.lang.String;", "[Ljava.lang.String;" }));
		adf.onPath(path).put("k1", "{\"v\":1}");
		String flag = ReservedFields.DELETED_FLAG.fieldName();
		// With the writer off, the stored PdxInstance has no deleted-flag field.
		assertFalse(((PdxInstance) RegionHelper.getRegion(path).get("k1")).hasField(flag));
		// The init adds the flag as FALSE and keeps the user's fields, so v stays 1.
		IBiz.remote(RegionDeleteFlagInitService.class).onServers(path).initDeleteFlag();
		PdxInstance flagged = (PdxInstance) RegionHelper.getRegion(path).get("k1");
		assertEquals(Boolean.FALSE, flagged.getField(flag));
		assertEquals(1, ((Number) flagged.getField("v")).intValue());
	}

	@Test
	public void exportCsvServiceWritesAPathAsTsvAndCopiesItOverScp() throws Exception {
		String path = createPath("/adm/export");
		for (int i = 1; i <= 3; i++) {
			adf.onPath(path).put("k" + i, "{\"name\":\"n" + i + "\",\"v\":" + i + "}");
		}
		Map<String, Object> result = IBiz.remote(ExportCsvService.class).onServers(pool).export(path, "/out",
				"127.0.0.1", "adf", "secret");
		assertEquals(3L, ((Number) result.get("size")).longValue());
		// The header file name is the path with "/" turned into "_": "/adm/export" gives
		// "_adm_export_head.tsv". It holds one line of tab-separated column names.
		List<String> header = FileUtils.readLines(new File(sshRoot, "out/_adm_export_head.tsv"), "UTF-8");
		assertEquals(1, header.size());
		// The column order is not fixed, so the name column is found with indexOf.
		List<String> columns = Arrays.asList(header.get(0).split("\t"));
		assertTrue(columns.toString(), columns.containsAll(Arrays.asList("name", "v")));
		List<String> rows = FileUtils.readLines(new File(sshRoot, "out/" + result.get("fileName")), "UTF-8");
		assertEquals(3, rows.size());
		int name = columns.indexOf("name");
		List<String> names = new ArrayList<String>();
		for (String row : rows) {
			// The limit -1 keeps trailing empty fields, so the index stays valid when the last
			// columns of a row are empty.
			names.add(row.split("\t", -1)[name]);
		}
		assertTrue(names.toString(), names.containsAll(Arrays.asList("n1", "n2", "n3")));

		// by condition: the entries the query selects
		Map<String, Object> some = IBiz.remote(ExportCsvService.class).onServers(pool).exportByCondition(path, "v > 1",
				"/out", "127.0.0.1", "adf", "secret");
		assertEquals(2L, ((Number) some.get("size")).longValue());
		assertEquals(2, FileUtils.readLines(new File(sshRoot, "out/" + some.get("fileName")), "UTF-8").size());
	}

	@Test
	public void deployJarMethodsServiceListsTheClassesOfDeployedJars() throws Exception {
		// Keyed by jar file name, then by class name, each class mapped to its method signatures.
		Map<String, Map<String, List<String>>> jars = IBiz.remote(DeployJarMethodsService.class).onServers(pool)
				.getMethodsFromJar();
		Map<String, List<String>> classes = jars.get("_NM_qa_NM_probe.jar");
		assertNotNull(jars.keySet().toString(), classes);
		assertTrue(classes.get("adftest.hotdeploy.ProbeService").toString(),
				classes.get("adftest.hotdeploy.ProbeService").toString().contains("hello(java.lang.String)"));
	}

	// ---- async queue errors

	@Test
	public void asyncQueueErrorsAreKeptCountedAndReadBack() throws Exception {
		String path = ORDERS;
		// good1 passes the filter of ORDERS; bad1 starts with "bad" and fails it.
		adf.onPath(path).put("good1", "{\"v\":1}");
		adf.onPath(path).put("bad1", "{\"v\":2}");
		// The key the error store uses: the origin key with its JSON quotes, plus the path.
		ErrorDataKey<String> key = errorKey("bad1", path);
		waitFor(() -> errorStats().containsKey(key));
		PdxInstance stat = errorStats().get(key);
		// The stat records status "logged", source "UDF", the path and the quoted key.
		assertEquals("logged", stat.getField("status"));
		assertEquals("UDF", stat.getField("source"));
		assertEquals(path, stat.getField("path"));
		assertEquals("\"bad1\"", stat.getField("errorKey"));
		assertFalse(errorStats().containsKey(errorKey("good1", path)));
		// the value that failed
		Map<Object, Object> data = entries("/_ADF/ERRORDATAAQ");
		assertEquals(2, ((Number) ((PdxInstance) data.get(key)).getField("v")).intValue());
	}

	// ---- MBeans

	@Test
	public void adfManagerMBeanAnswersItsOperations() throws Exception {
		// All steps share one JMX connection; the lambda returns null because only its assertions
		// matter.
		jmx(mbs -> {
			ObjectName member = adfManager(mbs);
			// The member key of the MBean's ObjectName equals its MemberName attribute.
			assertEquals(member.getKeyProperty("member"), mbs.getAttribute(member, "MemberName"));
			String properties = (String) mbs.invoke(member, "findInstanceMap", new Object[] { "serverProperties" },
					new String[] { "java.lang.String" });
			assertTrue(properties, properties.contains("\"SYSTEM_GRIDNAME\":\"adf-grid\""));
			String methods = (String) mbs.invoke(member, "listRemoteServiceMethod", new Object[] { "RegionInfoService" },
					new String[] { "java.lang.String" });
			assertTrue(methods, methods.contains("\"methodName\":\"findAllRegion\""));
			// the locator's distributed ADFManager calls a service of the grid
			ObjectName distributed = new ObjectName("GemFire:service=ADFManager,name=ManagerMbean,type=Distributed");
			Object count = mbs.invoke(distributed, "invoke", new Object[] { "_GRID_SERV_", "getServerCount", new String[0],
					new String[0] }, new String[] { "java.lang.String", "java.lang.String", "[Ljava.lang.String;",
							"[Ljava.lang.String;" });
			assertEquals("1", count);
			return null;
		});
	}

	@Test
	public void remoteServiceMBeansCountCallsAndTheLocatorAggregatesThem() throws Exception {
		// The member-level name is built from the member key of the data server's ADFManager
		// MBean.
		ObjectName member = jmx(mbs -> new ObjectName("GemFire:service=RemoteService,name=RegionInfoService,type=Member,member="
				+ adfManager(mbs).getKeyProperty("member")));
		ObjectName distributed = new ObjectName("GemFire:service=RemoteService,name=RegionInfoService,type=Distributed");
		// Both MBeans must be registered before their counts are read.
		waitFor(() -> jmx(mbs -> mbs.isRegistered(member) && mbs.isRegistered(distributed)));
		// A baseline is needed because other tests also call RegionInfoService. With one member
		// the distributed count can be compared to the same baseline: two calls move both to
		// before + 2.
		long before = jmx(mbs -> (Long) mbs.getAttribute(member, "HitCount"));
		IBiz.remote(RegionInfoService.class).onServer(pool).findAllDiskStore();
		IBiz.remote(RegionInfoService.class).onServer(pool).findAllDiskStore();
		waitFor(() -> jmx(mbs -> (Long) mbs.getAttribute(member, "HitCount")) == before + 2);
		waitFor(() -> jmx(mbs -> (Long) mbs.getAttribute(distributed, "HitCount")) == before + 2);
	}

	@Test
	public void aPathTurnsInactiveWhenItsLastMemberLeaves() throws Exception {
		String path = createPath("/adm/gone");
		// The distributed Region MBean for the path is registered once the path exists; waiting
		// for it makes sure the path is known before it is destroyed.
		ObjectName region = new ObjectName("GemFire:service=Region,name=" + path + ",type=Distributed");
		waitFor(() -> jmx(mbs -> mbs.isRegistered(region)));
		assertTrue(IBiz.lookup(IUserRegionService.class).destroyPath(pool, path, true).isSuccess());
		// the master grid's path registry (/_HOST/REGIONS)
		String query = "select r.status.name from /_HOST/REGIONS r where r.regionPath = '" + path + "'";
		// Polls until the registry reports INACTIVE for the destroyed path.
		waitFor(() -> ((Collection<?>) pool.getQueryService().newQuery(query).execute()).contains("INACTIVE"));
	}

	// ---- hot deploy

	@Test
	public void gfshDeployMakesTheRemoteServiceOfAJarCallableInItsNamespace() throws Exception {
		assertTrue(gfshOutput, gfshOutput.contains("_NM_qa_NM_probe.jar"));
		// "JarClassLoader" in the answer shows the class was loaded from the deployed jar.
		assertEquals("hello x from JarClassLoader",
				inNamespace(() -> IBiz.remote(IHotDeployProbe.class).onServer(pool).hello("x")));
		// outside the namespace "qa" the service is not there
		try {
			// Called without a namespace, the lookup throws ADFException instead of returning.
			IBiz.remote(IHotDeployProbe.class).onServer(pool).hello("x");
			fail("called outside its namespace");
		} catch (ADFException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Remote service not found:hotDeployProbe"));
		}
	}

	@Test
	public void theDeployedCacheListenerWriterAndPartitionListenerReplaceTheRunningOnes() throws Exception {
		// Putting into a new path creates a bucket, which fires the deployed partition listener.
		String path = createPath("/hd/a");
		adf.onPath(path).put("k1", "{\"v\":1}");
		List<String> events = inNamespace(() -> IBiz.remote(IHotDeployProbe.class).onServer(pool).events());
		// Each of the three deployed hooks records the event, which shows they run in place of the
		// earlier ones.
		assertTrue(events.toString(), events.containsAll(Arrays.asList("writer:k1", "listener:k1", "partition:" + path)));
		try {
			// The deployed writer throws CacheWriterException for the key "rejected".
			adf.onPath(path).put("rejected", "{\"v\":2}");
			fail("the deployed writer let the entry in");
		} catch (Exception e) {
			// Any exception is accepted; the check is only that the entry was not stored.
			assertNull(RegionHelper.getRegion(path).get("rejected"));
		}
		// the ADF writer still stamps the reserved fields
		assertTrue(((PdxInstance) RegionHelper.getRegion(path).get("k1")).hasField(ReservedFields.DELETED_FLAG.fieldName()));
	}

	@Test
	public void gfshUndeployDropsTheRemoteServicesOfTheJar() throws Exception {
		Map<String, String> sources = new HashMap<String, String>();
		// A second class under the same remote service id, hotDeployProbe, deployed in namespace
		// qb.
		sources.put("SecondService", "@com.draledor.adf.config.annotations.RemoteService(\"hotDeployProbe\")\n"
				+ "public class SecondService { @com.draledor.adf.config.annotations.RemoteMethod\n"
				+ "  public String hello(String name) { return \"second \" + name; } }\n");
		File jar = jar(new File(grid.home, "_NM_qb_NM_second.jar"), sources);
		String gfsh = "connect --jmx-manager=127.0.0.1[" + grid.jmxPort + "]";
		grid.run("gfsh-deploy", "com.gemstone.gemfire.management.internal.cli.Launcher", "-e", gfsh, "-e",
				"deploy --jar=" + jar.getPath());
		// Waits until namespace qb answers with the second class's text.
		waitFor(() -> "second x".equals(inNamespace("qb", () -> IBiz.remote(IHotDeployProbe.class).onServer(pool).hello("x"))));
		grid.run("gfsh-undeploy", "com.gemstone.gemfire.management.internal.cli.Launcher", "-e", gfsh, "-e",
				"undeploy --jar=" + jar.getName());
		// After undeploy, inNamespace yields null once the lookup throws ADFException.
		waitFor(() -> inNamespace("qb", () -> IBiz.remote(IHotDeployProbe.class).onServer(pool).hello("x")) == null);
		// gfsh lists it no more, and calling it answers the grid service's message
		String after = grid.run("gfsh-after", "com.gemstone.gemfire.management.internal.cli.Launcher", "-e", gfsh, "-e",
				"list remoteservices", "-e", "execute remoteservice --id=qb/hotDeployProbe --method=hello");
		// Rows of gfsh's table start with "| ": qa stays listed and qb is gone.
		assertTrue(after, after.contains("| qa/hotDeployProbe") && !after.contains("| qb/hotDeployProbe"));
		assertTrue(after, after.contains("Load original bean fail"));
		// the jar of namespace qa stays
		assertEquals("hello x from JarClassLoader",
				inNamespace(() -> IBiz.remote(IHotDeployProbe.class).onServer(pool).hello("x")));
	}

	// ---- HTTP plug-in

	@Test
	public void httpPluginServesAWarOfItsFolder() throws Exception {
		// The plug-in's port is read from the grid's adf.properties.
		String port = settings().getProperty("http.plugin.port");
		try (InputStream in = new URL("http://127.0.0.1:" + port + "/plugin/index.html").openStream()) {
			assertTrue(IOUtils.toString(in, "UTF-8").contains("adf plugin page"));
		}
	}

	// ---- helpers

	/** The jar deployed with gfsh: a remote service, a raw data filter and the three hot-deployable hooks. */
	private static File probeJar(File jar) throws Exception {
		// A LinkedHashMap keeps the order the sources are written and compiled in.
		Map<String, String> sources = new LinkedHashMap<String, String>();
		// EVENTS is a CopyOnWriteArrayList because the hooks add to it on server threads while
		// events() copies it.
		sources.put("ProbeService", "import com.draledor.adf.config.annotations.*; import java.util.*;\n"
				+ "@RemoteService(\"hotDeployProbe\") public class ProbeService {\n"
				+ "  static final List<String> EVENTS = new java.util.concurrent.CopyOnWriteArrayList<String>();\n"
				+ "  @RemoteMethod public String hello(String name) {\n"
				+ "    return \"hello \" + name + \" from \" + getClass().getClassLoader().getClass().getSimpleName(); }\n"
				+ "  @RemoteMethod public ArrayList<String> events() { return new ArrayList<String>(EVENTS); } }\n");
		// ADFHotDeploy marks each hook for hot deploy; the writer throws for "rejected" and
		// otherwise records the key and calls the ADF writer, so the reserved fields are still
		// stamped.
		sources.put("ProbeWriter", "import com.gemstone.gemfire.cache.*;\n"
				+ "@com.draledor.adf.grid.manager.hotdeploy.ADFHotDeploy\n"
				+ "public class ProbeWriter extends com.draledor.adf.grid.support.listener.ADFCacheWriterImpl {\n"
				+ "  public void beforeCreate(EntryEvent event) throws CacheWriterException {\n"
				+ "    if (\"rejected\".equals(event.getKey())) throw new CacheWriterException(\"rejected\");\n"
				+ "    ProbeService.EVENTS.add(\"writer:\" + event.getKey()); super.beforeCreate(event); } }\n");
		sources.put("ProbeListener", "import com.gemstone.gemfire.cache.*;\n"
				+ "@com.draledor.adf.grid.manager.hotdeploy.ADFHotDeploy\n"
				+ "public class ProbeListener extends com.draledor.adf.grid.support.listener.ADFCacheListenerImpl {\n"
				+ "  public void afterCreate(EntryEvent event) {\n"
				+ "    ProbeService.EVENTS.add(\"listener:\" + event.getKey()); super.afterCreate(event); } }\n");
		sources.put("ProbePartitionListener", "@com.draledor.adf.grid.manager.hotdeploy.ADFHotDeploy\n"
				+ "public class ProbePartitionListener extends com.draledor.adf.grid.support.listener.AdfPartitionListenerImpl {\n"
				+ "  public void afterBucketCreated(String path, int bucketId, Iterable<?> keys) {\n"
				+ "    ProbeService.EVENTS.add(\"partition:\" + path); super.afterBucketCreated(path, bucketId, keys); } }\n");
		// in namespace qa the filter of path "/orders" serves ORDERS; it fails the keys "bad..."
		sources.put("ProbeFilter", "import com.draledor.adf.client.api.remote.*;\n"
				+ "@RawDataEventFilter(path = \"/orders\") public class ProbeFilter implements IRawDataEventFilter {\n"
				+ "  public boolean afterCreate(RawData data) { return !String.valueOf(data.getKey()).startsWith(\"bad\"); }\n"
				+ "  public boolean afterUpdate(RawData oldData, RawData newData) { return true; }\n"
				+ "  public boolean afterDelete(RawData oldData) { return true; } }\n");

		return jar(jar, sources);
	}

	/** A jar of the classes (package adftest.hotdeploy) compiled from the sources, by class name. */
	private static File jar(File jar, Map<String, String> sources) throws Exception {
		// Sources and classes go to fresh temporary folders.
		File src = Files.createTempDirectory("adf-probe-src").toFile();
		File classes = Files.createTempDirectory("adf-probe-classes").toFile();
		List<File> files = new ArrayList<File>();
		for (Map.Entry<String, String> e : sources.entrySet()) {
			File f = new File(src, "adftest/hotdeploy/" + e.getKey() + ".java");
			// Every source is prefixed with the package line, so the file sits under
			// adftest/hotdeploy.
			FileUtils.writeStringToFile(f, "package adftest.hotdeploy;\n" + e.getValue(), "UTF-8");
			files.add(f);
		}
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
			// -proc:none turns annotation processing off. The class path is surefire's test class
			// path, or java.class.path when that is not set, so the sources can see the ADF and
			// GemFire classes.
			List<String> options = Arrays.asList("-proc:none", "-nowarn", "-d", classes.getPath(), "-cp",
					System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
			// The test fails right here if any source does not compile.
			assertTrue(javac.getTask(null, fm, null, options, null, fm.getJavaFileObjectsFromFiles(files)).call());
		}
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (File f : FileUtils.listFiles(classes, new String[] { "class" }, true)) {
				// Entry names are paths relative to the classes folder, with the platform
				// separator replaced by the "/" that jar entries use.
				out.putNextEntry(new JarEntry(classes.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/')));
				out.write(FileUtils.readFileToByteArray(f));
				out.closeEntry();
			}
		}
		return jar;
	}

	/** A partitioned path on the disk store admd, known to this client. */
	private static String createPath(String path) throws Exception {
		// The path is created on disk store admd, then registered for grid "adf-grid" so the
		// client can use it.
		assertTrue(IBiz.lookup(IUserRegionService.class).createPath(pool, new PathRequest(path, "admd")).isSuccess());
		GridUtils.addLocalPath("adf-grid", path);
		return path;
	}

	/** Events still in the async queue of the path, on all members. */
	private static int queueSize(String path) {
		// invokeProxy answers one queue size per member; the sizes are summed.
		List<Integer> sizes = IBiz.remote(GridService.class).onServer(pool).invokeProxy("_GRID_SERV_", "getQueueSize",
				path, new String[] { "java.lang.String" }, new String[] { path }, null, null, null, false);
		int size = 0;
		for (Integer s : sizes) {
			size += s;
		}
		return size;
	}

	private static ErrorDataKey<String> errorKey(String key, String path) {
		ErrorDataKey<String> errorKey = new ErrorDataKey<String>();
		// The origin key is stored in JSON form, so "bad1" becomes "\"bad1\"".
		errorKey.setOriginKey("\"" + key + "\"");
		errorKey.setPath(path);
		return errorKey;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<ErrorDataKey<String>, PdxInstance> errorStats() throws Exception {
		// Raw cast: the entries come back untyped from the OQL query.
		return (Map) entries("/_ADF/ERRORSTAT");
	}

	/** The entries of a region of the grid, read with an OQL query through the pool. */
	private static Map<Object, Object> entries(String regionPath) throws Exception {
		Map<Object, Object> map = new HashMap<Object, Object>();
		// Each row is a Struct with the fields key and value.
		for (Object o : (Collection<?>) pool.getQueryService().newQuery("select e.key, e.value from " + regionPath
				+ ".entries e").execute()) {
			map.put(((Struct) o).get("key"), ((Struct) o).get("value"));
		}
		return map;
	}

	private static <T> T inNamespace(Callable<T> call) throws Exception {
		// Namespace qa, which the probe jar was deployed in.
		return inNamespace("qa", call);
	}

	/** The result of the call in the namespace; null when the service is not found. */
	private static <T> T inNamespace(String namespace, Callable<T> call) throws Exception {
		// The namespace is held for the calling thread; clearing it in finally makes later calls
		// on this thread run outside it again.
		ExecutionContextHelper.setNamespace(namespace);
		try {
			return call.call();
		} catch (ADFException e) {
			// Only ADFException becomes null, which the waitFor loops read as "not found yet";
			// other exceptions still propagate.
			return null;
		} finally {
			ExecutionContextHelper.clearNamespace();
		}
	}

	/**
	 * Like Callable, but it receives the open MBean server connection.
	 */
	interface JmxCall<T> {
		T call(MBeanServerConnection mbs) throws Exception;
	}

	/** A call on the MBeans of the locator's JMX manager. */
	private static <T> T jmx(JmxCall<T> call) throws Exception {
		// RMI connector URL of the locator's JMX manager on grid.jmxPort.
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + grid.jmxPort + "/jmxrmi");
		// The connection closes when the call returns, so all MBean work has to happen inside the
		// call.
		try (JMXConnector c = JMXConnectorFactory.connect(url)) {
			return call.call(c.getMBeanServerConnection());
		}
	}

	/** The ADFManager MBean of the data server. */
	private static ObjectName adfManager(MBeanServerConnection mbs) throws Exception {
		// Wildcard on the member key; the assertion makes sure exactly one data server answers.
		Set<ObjectName> names = mbs.queryNames(new ObjectName("GemFire:service=ADFManager,name=ManagerMbean,type=Member,*"), null);
		assertEquals(names.toString(), 1, names.size());
		return names.iterator().next();
	}

	/**
	 * Reads a field by reflection, even a non-public one, on the object's own class only.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Polls every 300 ms for up to 60 seconds; a null result counts as not met.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			Thread.sleep(300);
		}
	}

	/**
	 * Reads adf.properties again on each call, so values the grid wrote there after it started are
	 * picked up.
	 */
	private static Properties settings() throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(grid.home, "adf.properties"))) {
			props.load(in);
		}
		return props;
	}

}
