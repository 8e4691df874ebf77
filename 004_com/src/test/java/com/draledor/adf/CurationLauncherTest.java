/*
 * Starts one test grid for the whole class, connects this JVM to it as a client, runs
 * CurationPaths in a separate process, and loads two sites and 600 assets, then N1 after the
 * recorded interval time. Each curation test clears the view through curate, runs CurationLauncher
 * as its own process until it reports the end of the run, and checks the rows left in the view or
 * another sink. The tests share the grid, the client, the loaded rows and interval, so none may
 * change the main or site paths.
 */
package com.draledor.adf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.commands.TestGrid;
import com.draledor.adf.curation.CurationDriver;
import com.draledor.adf.curation.CurationOperations;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.curation.test.sample.Logic1;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.SpringBeanUtils;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

/**
 * Curations run by CurationLauncher (F, I, CF, -topN, Aggr, Kafka, a logic class, a rule writing
 * another path) on the definition unity/assetAll.xml and its siblings, over paths that CurationPaths
 * creates on a grid started from Locator and DataStore: assets in /unity/asset joined to their sites
 * in /unity/site, written to /unity/assetAll.
 */
public class CurationLauncherTest {

	static final String MAIN = "/unity/asset";
	static final String SITE = "/unity/site";
	static final String VIEW = "/unity/assetAll";
	/**
	 * Assets A0..A599; with N1 the main path holds 601 rows, the count that full runs expect.
	 */
	static final int ASSETS = 600;

	static TestGrid grid;
	static ADFService adf;
	/**
	 * Output of the paths process, checked later by curationPathsCreatesThePathsOfTheDefinition.
	 */
	static String pathsOutput;
	/** the assets put before this time; N1 is put after it */
	static long interval;

	@BeforeClass
	public static void startGrid() throws Exception {
		grid = new TestGrid().startGrid();
		// the client programs' computing grid (/_compute_routing) is the test grid too
		FileUtils.writeStringToFile(new File(grid.home, "env.properties"),
				"naming.server._COMPUTING=" + grid.locators() + "\n", "UTF-8", true);
		// CurationLauncher.connect(), with the test grid's naming servers
		ADFConfigHelper.initConfig("env.properties");
		// Both the default naming server and the _COMPUTING naming point at this grid's locators,
		// so this client resolves every path on the test grid.
		ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER, grid.locators());
		ADFConfigHelper.setProperty("naming.server._COMPUTING", grid.locators());
		SpringBeanUtils.initContext(LauncherConfigure.class);
		adf = ADFContext.getBean(ADFService.class);
		// The connection must exist before the extra naming is processed and before any put below.
		assertTrue(GridUtils.connect());
		GridUtils.processExtraNaming();

		pathsOutput = grid.run("paths", CurationPaths.class.getName(), "-gridId", "adf-grid", "-dname", "unityd");
		for (String path : new String[] { MAIN, SITE, VIEW }) {
			// Registers each path for grid adf-grid in this client before the first put or read on
			// it.
			GridUtils.addLocalPath("adf-grid", path);
		}
		adf.onPath(SITE).put(key("S1"), "{\"id\":\"S1\",\"city\":\"Lyon\"}");
		adf.onPath(SITE).put(key("S2"), "{\"id\":\"S2\",\"city\":\"Nantes\"}");
		// Asset i gets site S1 for even i and S2 for odd i, qty i+1, and a shipDate on day 1+i%9
		// of October 2013; for example, A4 gets S1, qty 5 and 05/10/2013.
		for (int i = 0; i < ASSETS; i++) {
			adf.onPath(MAIN).put(key("A" + i), "{\"id\":\"A" + i + "\",\"name\":\"asset " + i + "\",\"siteId\":\"S"
					+ (1 + i % 2) + "\",\"qty\":" + (i + 1) + ",\"shipDate\":\"0" + (1 + i % 9) + "/10/2013\"}");
		}
		// The 20 ms pauses on each side of interval keep every A asset strictly before it and N1
		// strictly after, even with a coarse clock.
		Thread.sleep(20);
		interval = System.currentTimeMillis();
		Thread.sleep(20);
		adf.onPath(MAIN).put(key("N1"),
				"{\"id\":\"N1\",\"name\":\"new\",\"siteId\":\"S2\",\"qty\":7,\"shipDate\":\"01/01/2014\"}");
	}

	@AfterClass
	public static void stopGrid() {
		if (grid != null) {
			grid.close();
		}
	}

	/**
	 * Every path here is keyed by the JSON text of {"id":...}, so lookups in tests must build keys
	 * the same way.
	 */
	static String key(String id) {
		return JsonObject.create().append("id", id).toJson();
	}

	/** Runs CurationLauncher to the end of its curation and stops it (it stays up after a run). */
	static String curate(String name, String... args) throws Exception {
		// Cleared first so rows from an earlier test are not counted.
		adf.onPath(VIEW).removeAll();
		Process p = grid.start(name, CurationLauncher.class.getName(), "Computing system terminated", args);
		// The launcher stays up after its run, so it is destroyed, and the wait for it to exit is
		// bounded at 60 seconds before its output is read.
		p.destroy();
		p.waitFor(60, TimeUnit.SECONDS);
		String out = grid.output(name);
		// A run that ended with Success:false fails the test, with the whole output as the
		// message.
		assertTrue(out, out.contains("Computing system terminated. Success:true"));
		return out;
	}

	/** The view's rows by key. */
	static Map<String, JsonObject> view() {
		return rows(VIEW);
	}

	/** A path's rows by key. */
	static Map<String, JsonObject> rows(String path) {
		Map<String, JsonObject> rows = new HashMap<>();
		// keySetOnServer lists the keys held on the servers, not only those cached in this client.
		for (Object k : RegionHelper.getRegion(path).keySetOnServer()) {
			rows.put((String) k, JsonObject.append(adf.onPath(path).get((String) k)));
		}
		return rows;
	}

	@Test
	public void curationPathsCreatesThePathsOfTheDefinition() {
		for (String path : new String[] { MAIN, SITE, VIEW }) {
			assertTrue(pathsOutput, pathsOutput.contains("Path:" + path + " disk:unityd created:true on grid:adf-grid"));
		}
	}

	@Test
	public void curationIndexRebuildsThePathsOfCurationPaths() throws Exception {
		String out = grid.run("index", CurationIndex.class.getName(), "-gridId", "adf-grid", "-xml", "unity/assetAll.xml",
				"-drl", "unity/UnityAssetAll.drl");
		for (String path : new String[] { MAIN, SITE, VIEW }) {
			assertTrue(out, out.contains("Path " + path + " index build complete"));
		}
		// After the rebuild the index answers queries; only S1 is in Lyon.
		assertEquals(1, adf.onPath(SITE).queryForList("city:Lyon").size());
	}

	@Test
	public void fullCreateJoinsEachAssetToItsSite() throws Exception {
		curate("full", "-type", "F", "-xml", "unity/assetAll.xml", "-drl", "unity/UnityAssetAll.drl");
		Map<String, JsonObject> rows = view();
		assertEquals(ASSETS + 1, rows.size());
		// A2 is even, so site S1 (Lyon); A3 is odd, so site S2 (Nantes).
		assertEquals("Lyon", rows.get(key("A2")).getValue("city"));
		assertEquals("Nantes", rows.get(key("A3")).getValue("city"));
		assertEquals("asset 3", rows.get(key("A3")).getValue("name"));
	}

	@Test
	public void intervalCreateTakesTheAssetsChangedSince() throws Exception {
		// one row: the other partitions of the main path have none, and the run still waits for it
		curate("interval", "-type", "I", "-time", String.valueOf(interval), "-xml", "unity/assetAll.xml", "-drl",
				"unity/UnityAssetAll.drl");
		Map<String, JsonObject> rows = view();
		// N1 is the only asset put after interval.
		assertEquals(rows.keySet().toString(), Collections.singleton(key("N1")), rows.keySet());
		assertEquals("Nantes", rows.get(key("N1")).getValue("city"));
	}

	@Test
	public void intervalCreateWithoutTimeTakesTheAssetsOfTheLastHour() throws Exception {
		// the assets are some seconds old, well within the hour
		Thread.sleep(Math.max(0, interval + 5000 - System.currentTimeMillis()));
		curate("interval-hour", "-type", "I", "-xml", "unity/assetAll.xml", "-drl", "unity/UnityAssetAll.drl");
		Map<String, JsonObject> rows = view();
		assertEquals(ASSETS + 1, rows.size());
		assertEquals("Lyon", rows.get(key("A2")).getValue("city"));
	}

	@Test
	public void conditionFullCreateTakesTheAssetsOfTheCondition() throws Exception {
		SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
		// Midnight of 05/10/2013 and of 07/10/2013 in epoch milliseconds, in the JVM's default
		// time zone.
		long min = fmt.parse("05/10/2013").getTime();
		long max = fmt.parse("07/10/2013").getTime();
		// an argument starting with @ names a file of arguments (args4j), so the condition comes in one
		FileUtils.writeStringToFile(new File(grid.home, "cf.args"),
				"-condition\n@DateToLong,shipDate,dd/MM/yyyy," + min + "," + max + "\n", "UTF-8");
		curate("condition", "-type", "CF", "@cf.args", "-xml", "unity/assetAll.xml", "-drl", "unity/UnityAssetAll.drl");
		Map<String, JsonObject> rows = view();
		int expected = 0;
		for (int i = 0; i < ASSETS; i++) {
			// Day 1+i%9 is 05 or 06 when i%9 is 4 or 5, and each remainder occurs 67 times among
			// 600 assets, so 134 rows are expected. The size check also shows that day 07, equal
			// to max, is left out, and that N1 from 2014 is not taken.
			if (i % 9 == 4 || i % 9 == 5) {
				expected++;
				assertTrue(key("A" + i), rows.containsKey(key("A" + i)));
			}
		}
		assertEquals(expected, rows.size());
	}

	@Test
	public void aggregateFilterLeavesOutTheAssetsItFailsOn() throws Exception {
		// the filter fails on the assets of S2: their qty has no such method
		curate("aggrf", "-type", "Aggr", "-filter", "siteId == \"S1\" || qty.noSuchMethod()", "-xml", "unity/assetAll.xml",
				"-drl", "unity/UnityAssetAll.drl");
		Map<String, JsonObject> rows = view();
		assertEquals(rows.keySet().toString(), 1, rows.size());
		// S1 holds the 300 even-numbered assets.
		assertEquals(String.valueOf(ASSETS / 2), rows.get(JsonObject.create().append("siteId", "S1").toJson()).getValue("assets"));
	}

	@Test
	public void aConsumerThatFailsEndsTheFetchOfTheMainPath() throws Exception {
		// Only Shuffle- threads that did not exist before the call count against the test.
		Set<Thread> before = shuffleThreads();
		try {
			// a queue of two chunks, which the consumer leaves unread
			CurationUtils.getMainRegionData(MAIN, new String[] { "id" }, null, -1, 1024, -1, null, 2, collector -> {
				throw new IllegalStateException("consumer failed");
			});
			// Reached only if the consumer's exception did not come out of getMainRegionData.
			fail();
		} catch (IllegalStateException e) {
			assertEquals("consumer failed", e.getMessage());
		}
		Set<Thread> left = shuffleThreads();
		// Polls up to 50 times, every 200 ms (10 s in all), for the new threads to end before
		// failing.
		for (int i = 0; i < 50 && !before.containsAll(left); i++) {
			Thread.sleep(200);
			left = shuffleThreads();
		}
		left.removeAll(before);
		assertTrue(left.toString(), left.isEmpty());
	}

	static Set<Thread> shuffleThreads() {
		Set<Thread> threads = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Shuffle-") && t.isAlive()) {
				threads.add(t);
			}
		}
		return threads;
	}

	@Test
	public void topNTakesTheFirstChunksOfEachPartition() throws Exception {
		curate("topn", "-topN", "1", "-xml", "unity/assetAll.xml", "-drl", "unity/UnityAssetAll.drl");
		int rows = view().size();
		// One chunk per partition yields some rows, but fewer than all 600 assets.
		assertTrue("rows:" + rows, rows > 0 && rows < ASSETS);
	}

	@Test
	public void aggregateGroupsTheAssetsBySite() throws Exception {
		curate("aggr", "-type", "Aggr", "-xml", "unity/assetAll.xml", "-drl", "unity/UnityAssetAll.drl");
		Map<String, JsonObject> rows = view();
		long s1 = 0;
		// s2 starts at 7, the qty of N1, which belongs to S2 and makes its count 301. The sums are
		// s1 = 1+3+...+599 = 90000 and s2 = 7 + 2+4+...+600 = 90307.
		long s2 = 7;
		for (int i = 0; i < ASSETS; i++) {
			if (i % 2 == 0) {
				s1 += i + 1;
			} else {
				s2 += i + 1;
			}
		}
		JsonObject site1 = rows.get(JsonObject.create().append("siteId", "S1").toJson());
		JsonObject site2 = rows.get(JsonObject.create().append("siteId", "S2").toJson());
		assertEquals(rows.keySet().toString(), 2, rows.size());
		assertEquals(String.valueOf(ASSETS / 2), site1.getValue("assets"));
		assertEquals(String.valueOf(s1), site1.getValue("qty"));
		assertEquals(String.valueOf(ASSETS / 2 + 1), site2.getValue("assets"));
		assertEquals(String.valueOf(s2), site2.getValue("qty"));
	}

	@Test
	public void ruleSendsTheCheckedAssetsToAnotherPathWithTheirValuesUnderTheirNames() throws Exception {
		String check = "/unity/assetCheck";
		// The extra path is created by its own process and then registered for this client like
		// the others.
		grid.run("check-path", CreatePaths.class.getName(), "-gridId", "adf-grid", "-paths", check, "-dname", "unityd");
		GridUtils.addLocalPath("adf-grid", check);
		curate("check", "-xml", "unity/assetAll.xml", "-drl", "unity/UnityAssetCheck.drl");
		// A500..A599 go there with their qty, N1 (shipped in 2014) with its shipDate. The path has
		// no columns in the definition: it takes those of its first row, whichever comes first, and
		// a row of the other kind keeps only those, so none shows a value under another's name.
		Map<String, JsonObject> rows = rows(check);
		// A500..A599 plus N1 gives 101 rows.
		assertEquals(ASSETS - 500 + 1, rows.size());
		for (Map.Entry<String, JsonObject> row : rows.entrySet()) {
			String id = JsonObject.append(row.getKey()).getValue("id");
			assertEquals(id, row.getValue().getValue("id"));
			// An A row must lack shipDate, and N1 must lack qty.
			assertNull(row.toString(), row.getValue().getValue(id.equals("N1") ? "qty" : "shipDate"));
		}
		// A550 has qty 550+1; the assertion passes when at least one kind of row kept its own
		// column.
		assertTrue(rows.toString(), "551".equals(rows.get(key("A550")).getValue("qty"))
				|| "01/01/2014".equals(rows.get(key("N1")).getValue("shipDate")));
	}

	@Test
	public void logicClassMakesTheViewRows() throws Exception {
		// the jar of the logic class, named by -drl as a classpath resource (the launcher's
		// working directory is on its classpath)
		String entry = Logic1.class.getName().replace('.', '/') + ".class";
		// The jar holds only Logic1's class file, stored under its package path.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(grid.home, "logic1.jar")));
				InputStream in = Logic1.class.getResourceAsStream("/" + entry)) {
			jar.putNextEntry(new JarEntry(entry));
			IOUtils.copy(in, jar);
		}
		curate("logic", "-xml", "unity/assetLogic.xml", "-drl", "logic1.jar");
		Map<String, JsonObject> rows = view();
		assertEquals(ASSETS + 1, rows.size());
		assertEquals("asset 5", rows.get(key("A5")).getValue("name-2"));
		// A5 is odd, so its site is S2.
		assertEquals("S2", rows.get(key("A5")).getValue("siteId-2"));
	}

	@Test
	public void kafkaDefinitionSendsTheRowsToItsTopic() throws Exception {
		// try-with-resources stops the broker and ZooKeeper and deletes their directory, even when
		// an assertion fails.
		try (TestKafka kafka = new TestKafka()) {
			// kafka.properties of the launcher's working directory comes before the shipped one
			FileUtils.writeStringToFile(new File(grid.home, "kafka.properties"), "bootstrap.servers=127.0.0.1:" + kafka.port
					+ "\nkey.serializer=com.draledor.adf.curation.kafka.AvroSerializer"
					+ "\nvalue.serializer=com.draledor.adf.curation.kafka.AvroSerializer\n", "UTF-8");
			curate("kafka", "-xml", "unity/assetKafka.xml", "-drl", "unity/UnityAssetAll.drl");
			assertEquals("writeTo kafka only", 0, view().size());

			Map<String, String> values = new HashMap<>();
			String end = null;
			Properties props = new Properties();
			props.put("bootstrap.servers", "127.0.0.1:" + kafka.port);
			props.put("group.id", "test");
			// A new group that reads from the earliest offset sees the messages the launcher sent
			// before this consumer subscribed.
			props.put("auto.offset.reset", "earliest");
			try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props, new ByteArrayDeserializer(),
					new ByteArrayDeserializer())) {
				consumer.subscribe(Collections.singletonList("unity_assetAll"));
				long until = System.currentTimeMillis() + 60_000;
				// Polls until the end message arrives or 60 s pass. Rows are keyed by id, so a
				// message received twice counts once.
				while (end == null && System.currentTimeMillis() < until) {
					for (ConsumerRecord<byte[], byte[]> r : consumer.poll(500)) {
						String k = avro(r.key());
						// Only the end message's key carries _END_MSG_; its value holds
						// writeCount.
						if (k.contains("_END_MSG_")) {
							end = avro(r.value());
						} else {
							values.put(JsonObject.append(k).getValue("id"), avro(r.value()));
						}
					}
				}
			}
			assertEquals(ASSETS + 1, values.size());
			assertEquals("Lyon", JsonObject.append(values.get("A2")).getValue("city"));
			// writeCount must equal all 601 rows sent.
			assertEquals(String.valueOf(ASSETS + 1), JsonObject.append(end).getValue("writeCount"));
		}
	}

	@Test
	public void definitionNamingAPathThatDoesNotExistIsReported() throws Exception {
		String xml = FileUtils.readFileToString(new File(getClass().getResource("/unity/assetAll.xml").toURI()), "UTF-8");
		// Replaces only the quoted main path in the definition, so the copy names a path no grid
		// holds.
		FileUtils.writeStringToFile(new File(grid.home, "missing.xml"),
				xml.replace("\"" + MAIN + "\"", "\"/unity/nowhere\""), "UTF-8");
		Process p = grid.start("missing", CurationLauncher.class.getName(), "Path:/unity/nowhere no grid own it", "-xml",
				"missing.xml", "-drl", "unity/UnityAssetAll.drl");
		p.destroy();
		p.waitFor(60, TimeUnit.SECONDS);
		// The launcher must have reported the missing path without reaching the end of a
		// computation.
		assertFalse(grid.output("missing").contains("Computing finished"));
	}

	/**
	 * A 300 s timeout bounds the wait for the driver's answer.
	 */
	@Test(timeout = 300_000)
	public void askedOperationIsAnsweredWhenTheRunEnds() {
		// a driver in this JVM (as 001's workers run it), waiting for the run's answer
		CurationDriver driver = CurationDriver.getInstance();
		driver.loadDefinition("unity/assetAll.xml", "unity/UnityAssetAll.drl");
		driver.loadPropertyFile("curation.properties");
		adf.onPath(VIEW).removeAll();
		driver.initializeActorSystem();
		assertTrue(driver.executeCommand(new CurationOperations.FullCreate(), 1));
		// executeCommand returning true means the run has finished, so all 601 rows are already in
		// the view.
		assertEquals(ASSETS + 1, view().size());
	}

	/** A value that AvroSerializer wrote, as the JSON text of the Avro datum. */
	static String avro(byte[] bytes) throws IOException {
		try (DataFileStream<Object> in = new DataFileStream<>(new ByteArrayInputStream(bytes), new GenericDatumReader<>())) {
			// Reads only the first datum, as AvroSerializer writes one per file.
			return String.valueOf(in.next());
		}
	}

	/** A Kafka broker and its ZooKeeper in this JVM, on free loopback ports. */
	static class TestKafka implements AutoCloseable {
		final File dir = Files.createTempDirectory("kafka").toFile();
		final ServerCnxnFactory zookeeper;
		final KafkaServerStartable broker;
		/**
		 * The broker's port is chosen before startup; ZooKeeper binds port 0 and its port is read
		 * back with getLocalPort.
		 */
		final int port = TestGrid.freePort();

		TestKafka() throws Exception {
			// Port 0 lets the system choose; at most 10 client connections.
			zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
			// Snapshots and logs share one directory; the tick time is 500 ms.
			zookeeper.startup(new ZooKeeperServer(new File(dir, "zookeeper"), new File(dir, "zookeeper"), 500));
			Properties props = new Properties();
			props.put("zookeeper.connect", "127.0.0.1:" + zookeeper.getLocalPort());
			props.put("broker.id", "0");
			props.put("listeners", "PLAINTEXT://127.0.0.1:" + port);
			props.put("log.dirs", new File(dir, "logs").getPath());
			// With a single broker, the offsets topic must be created with replication factor 1,
			// or the consumer group could not commit offsets.
			props.put("offsets.topic.replication.factor", "1");
			props.put("offsets.topic.num.partitions", "1");
			broker = new KafkaServerStartable(KafkaConfig.fromProps(props));
			broker.startup();
		}

		@Override
		public void close() throws IOException {
			// The broker is stopped before the ZooKeeper it registered with.
			broker.shutdown();
			zookeeper.shutdown();
			FileUtils.deleteQuietly(dir);
		}
	}
}
