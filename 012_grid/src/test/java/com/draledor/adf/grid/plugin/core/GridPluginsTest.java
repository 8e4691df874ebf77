/*
 * Starts one grid for the whole class and runs every test against it, with the state in static
 * fields. The in-JVM SCP server starts first because its port goes into the grid settings, then
 * the grid, the client connection and the pool on disk store plgd, and finally the rules are
 * uploaded through that pool. Each test makes its own path through createPath or peoplePath, so no
 * test reads another's data. The rule tests share the four-row people data and the settings JSON,
 * whose exportURL points at the SCP server so that reports land under sshRoot.
 */
package com.draledor.adf.grid.plugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.commands.TestGrid;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.etl.ADFImport;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.etl.cdc.CdcService;
import com.draledor.adf.grid.etl.cdc.FilterObject;
import com.draledor.adf.grid.plugin.core.rule.ADFRuleService;
import com.draledor.adf.grid.plugin.core.rule.function.RuleRemoteService;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.support.management.IUserRegionService;
import com.draledor.adf.grid.support.management.PathRequest;
import com.draledor.adf.grid.utils.JsonUtils;
import com.gemstone.gemfire.cache.EntryEvent;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.cache.execute.FunctionService;
import com.gemstone.gemfire.cache.util.CacheListenerAdapter;

/**
 * The grid plug-ins of 012_grid on a grid started from Locator and DataStore, called as a client
 * calls them: the rule service (rules uploaded, run over a path, followed and reported; the xlsx
 * report copied to an SSH server in this JVM), the CSV export, data put, bucket display, import,
 * change data capture, the security object tree rebuild and the GemFire functions of the data
 * server.
 */
public class GridPluginsTest {

	/**
	 * Each name is read from /rule/<name>.drl on the test class path and uploaded under that name.
	 * The same array becomes the "rules" list of settings, and the first entry is expected to hold
	 * an is_blank rule.
	 */
	static final String[] RULES = { "RuleServiceTest2_LineBased", "RuleServiceTest2_duplicate_counter_aggregation",
			"RuleServiceTest2_duplicate_truefalse_aggregation" };

	/**
	 * Set in startGrid and read by every test; stopGrid checks each one for null because startup
	 * can fail partway.
	 */
	static TestGrid grid;
	static ADFService adf;
	static Pool pool;
	static SshServer sshd;
	/**
	 * Root directory of the SCP server; a report sent to directory D lands in new File(sshRoot,
	 * D).
	 */
	static File sshRoot;

	@BeforeClass
	public static void startGrid() throws Exception {
		// the export host of the rule reports: user adf, password secret
		sshRoot = Files.createTempDirectory("adf-scp").toFile();
		// Started before the grid because the grid needs its port.
		sshd = TestGrid.scpServer(sshRoot);

		grid = new TestGrid();
		// Must come before startGrid so the data servers start with the export host's port.
		grid.setting("scp.port", String.valueOf(sshd.getPort()));
		grid.startGrid();

		adf = grid.connect();
		// The pool reaches the data servers; rules() and createPath use it, so the uploads below
		// can only run after this line.
		pool = grid.createDisk("plgd");
		// the rules of RuleClientService, uploaded to the rule service of the grid
		for (String rule : RULES) {
			String drl = IOUtils.toString(GridPluginsTest.class.getResourceAsStream("/rule/" + rule + ".drl"), "UTF-8");
			// uploadRule answers "success" when the rule is stored; a missing .drl resource stops
			// the class here.
			assertEquals("success", rules().uploadRule(rule, drl));
		}
	}

	@AfterClass
	public static void stopGrid() throws Exception {
		// Null when startGrid failed before the grid was built.
		if (grid != null) {
			grid.close();
		}
		if (sshd != null) {
			sshd.stop();
		}
	}

	// ---- rules

	@Test
	public void uploadedRulesAreListed() throws Exception {
		List<String> names = rules().listRuleNames();
		// containsAll rather than equals, because other tests upload more rules (such as "broken")
		// and the list order is not fixed.
		assertTrue(names.toString(), names.containsAll(Arrays.asList(RULES)));
		Map<?, ?> contents = rules().listAllRuleContents();
		assertTrue(String.valueOf(contents.get(RULES[0])).contains("rule \"is_blank"));
	}

	@Test
	public void runRuleCountsLinesAndDuplicatesAndCopiesTheReportToTheExportHost() throws Exception {
		String path = peoplePath("/rule/people");
		File reports = new File(grid.home, "reports");
		// The SCP server writes under sshRoot, so the same directory path has to exist there
		// before the run.
		new File(sshRoot, reports.getPath()).mkdirs();
		// Worked counts for the four people: is_blank finds name 0 and age 1 (p3 has ""), numeric
		// finds age 2 ("30" and "41"), and " ann" matches "Ann" once case and blanks are ignored,
		// giving one duplicated name group; totalCount is 4.
		String result = ADFRuleService.runRule(path, settings(reports.getPath()));

		Map<?, ?> counters = (Map<?, ?>) JsonUtils.jsonToObject(result, Map.class).get("counters");
		assertEquals(result, "{name=0, age=1}", counters.get("is_blank").toString());
		assertEquals(result, "{age=2}", counters.get("numeric").toString());
		assertEquals(result, "{name=1}", counters.get("duplicate_counter_aggregation").toString());
		assertEquals(result, "{name=1, age=0}", counters.get("duplicate_truefalse_aggregation").toString());
		assertEquals(4, ((Number) JsonUtils.jsonToObject(result, Map.class).get("totalCount")).intValue());

		RuleRemoteService rules = IBiz.lookup(RuleRemoteService.class);
		// Once runRule returns, the path is no longer marked as running.
		assertFalse(rules.isRuleRunning(path));
		JsonObject status = JsonObject.append(ADFRuleService.getRunStatus(path));
		assertEquals("finished", status.getValue("status"));
		assertEquals(result, status.getValue("results"));

		// the duplicated names: the statistics record and one record per duplicated group
		Map<?, ?> statics = ADFRuleService.getStatics(path, "duplicate_counter_aggregation", "name");
		// Two records: the groupStatics record, whose total of 1 is the number of duplicated
		// groups, and the single group record, whose count of 2 is the rows in that group.
		assertEquals(statics.toString(), 2, statics.size());
		String group = null;
		for (Map.Entry<?, ?> e : statics.entrySet()) {
			if (e.getKey().toString().contains("groupStatics")) {
				assertEquals("1", JsonObject.append((String) e.getValue()).getValue("total"));
			} else {
				group = (String) e.getValue();
			}
		}
		assertEquals("2", JsonObject.append(group).getValue("count"));

		// the report: counts and the values behind them
		Map<?, ?> report = JsonUtils.jsonToObject(rules.getStatistics(path), Map.class);
		// Values maps each counter to the cell values behind its count, so the two numeric ages
		// and both spellings of the duplicated name come back.
		Map<?, ?> values = (Map<?, ?>) report.get("Values");
		assertEquals(new HashSet<Object>(Arrays.asList("Ann", " ann")),
				new HashSet<Object>((List<?>) ((Map<?, ?>) values.get("duplicate_counter_aggregation")).get("name")));
		assertEquals(new HashSet<Object>(Arrays.asList("30", "41")),
				new HashSet<Object>((List<?>) ((Map<?, ?>) values.get("numeric")).get("age")));

		// the xlsx report, on the export host only
		Collection<File> xlsx = FileUtils.listFiles(new File(sshRoot, reports.getPath()), new String[] { "xlsx" }, false);
		// One xlsx for one run, named from the path with its slashes turned into dashes.
		assertEquals(1, xlsx.size());
		assertTrue(xlsx.iterator().next().getName().startsWith("quality-report-rule-people-"));
		try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(xlsx.iterator().next()))) {
			assertNotNull(book.getSheet("Report"));
			XSSFSheet duplicates = book.getSheet("duplicate count");
			// Row 2 of the "duplicate count" sheet holds the column, its group count and the
			// values it matched.
			assertEquals("name", duplicates.getRow(2).getCell(0).getStringCellValue());
			assertEquals(1, (int) duplicates.getRow(2).getCell(1).getNumericCellValue());
			assertTrue(duplicates.getRow(2).getCell(2).getStringCellValue().contains("Ann"));
			assertNotNull(book.getSheet("is numeric"));
		}
		// The report sits only on the export host; nothing is left in the local reports directory.
		assertFalse(new File(reports, xlsx.iterator().next().getName()).exists());
	}

	@Test
	public void runRuleV1RunsTheLineChecksOnTheRegionAndTheAggregationsOnce() throws Exception {
		String path = peoplePath("/rule/people1");
		File reports = new File(grid.home, "reports1");
		new File(sshRoot, reports.getPath()).mkdirs();
		// runRule_v1 gives the same counters as runRule and also copies one report.
		String result = IBiz.lookup(RuleRemoteService.class).runRule_v1(path, settings(reports.getPath()));
		Map<?, ?> counters = (Map<?, ?>) JsonUtils.jsonToObject(result, Map.class).get("counters");
		assertEquals(result, "{name=0, age=1}", counters.get("is_blank").toString());
		assertEquals(result, "{name=1}", counters.get("duplicate_counter_aggregation").toString());
		assertEquals(1, FileUtils.listFiles(new File(sshRoot, reports.getPath()), new String[] { "xlsx" }, false).size());

		// the line checks alone, on the members of the path, with the settings of the last run
		List<String> lines = IBiz.remote(RuleRemoteService.class).onRegion(path).runRuleOnRegion(path);
		Map<?, ?> line = JsonUtils.jsonToObject(lines.get(0), Map.class);
		assertEquals("success", line.get("result"));
		// Two counters per line result: of the four configured, the two with mode aggregation are
		// left out of the line checks.
		assertEquals(lines.toString(), 2, ((List<?>) line.get("counters")).size());
	}

	@Test
	public void settingsWithoutABatchSizeRunTheLineChecks() throws Exception {
		String path = peoplePath("/rule/nobatch");
		File reports = new File(grid.home, "reportsNoBatch");
		new File(sshRoot, reports.getPath()).mkdirs();
		// Removes the batchSize key together with its comma, so the JSON stays valid.
		String result = ADFRuleService.runRule(path, settings(reports.getPath()).replace("\"batchSize\":2,", ""));
		Map<?, ?> counters = (Map<?, ?>) JsonUtils.jsonToObject(result, Map.class).get("counters");
		assertEquals(result, "{name=0, age=1}", counters.get("is_blank").toString());
	}

	@Test
	public void aRuleTheDroolsCompilerRejectsFailsTheRunAndFreesThePath() throws Exception {
		String path = peoplePath("/rule/broken");
		// Upload succeeds although NoSuchFact is no known fact type; the error only appears when
		// the rule is compiled for a run.
		assertEquals("success", rules().uploadRule("broken", "rule \"broken\"\nwhen\n\tNoSuchFact( )\nthen\nend\n"));
		String settings = "{\"batchSize\":10,\"rules\":[\"broken\"],\"counters\":[{\"type\":\"is_blank\",\"headers\":[\"name\"]}]}";
		try {
			ADFRuleService.runRule(path, settings);
			fail("the rule compiled");
		} catch (Exception e) {
			// The compiler's message, naming the unknown type, reaches the client.
			assertTrue(e.toString(), String.valueOf(e.getMessage()).contains("NoSuchFact"));
		}
		assertFalse(IBiz.lookup(RuleRemoteService.class).isRuleRunning(path));
		JsonObject status = JsonObject.append(ADFRuleService.getRunStatus(path));
		assertEquals("finished", status.getValue("status"));
		// After a failed run the status is still "finished", and its results text starts with
		// "failed".
		assertTrue(status.getValue("results"), status.getValue("results").startsWith("failed"));
	}

	@Test
	public void aRunWithoutSettingsFailsOnTheSettingsAndFreesThePath() throws Exception {
		String path = peoplePath("/rule/unset");
		try {
			ADFRuleService.runRule(path, null);
			fail("the rules ran without settings");
		} catch (Exception e) {
			// A null settings string fails while parsing, before any rule runs.
			assertTrue(e.toString(), String.valueOf(e.getMessage()).contains("Unable to parse rule run settings:null"));
		}
		assertFalse(IBiz.lookup(RuleRemoteService.class).isRuleRunning(path));

		// the next run of the path, with settings, is not refused
		File reports = new File(grid.home, "reports-unset");
		new File(sshRoot, reports.getPath()).mkdirs();
		// A second run on the same path goes through, which shows the failed run released the
		// path's running mark.
		String result = ADFRuleService.runRule(path, settings(reports.getPath()));
		assertEquals(result, 4, ((Number) JsonUtils.jsonToObject(result, Map.class).get("totalCount")).intValue());
	}

	// ---- the other services

	@Test
	public void exportCsvToNasWritesTheRowsOfAPath() throws Exception {
		String path = createPath("/plg/export");
		for (int i = 1; i <= 3; i++) {
			// Three rows, each with the columns name and v.
			adf.onPath(path).put("k" + i, "{\"name\":\"n" + i + "\",\"v\":\"" + i + "\"}");
		}
		File dir = Files.createTempDirectory("adf-nas").toFile();
		Map<String, Object> result = IBiz.remote(ExportCsvToNasService.class).onServer(pool).export(path, dir.getPath());
		// size is the number of rows written.
		assertEquals(3L, ((Number) result.get("size")).longValue());
		// The header file's name comes from the path with slashes turned into underscores, so
		// "/plg/export" gives "_plg_export_head.tsv".
		List<String> header = FileUtils.readLines(new File(dir, "_plg_export_head.tsv"), "UTF-8");
		List<String> columns = Arrays.asList(header.get(0).split("\t"));
		assertTrue(columns.toString(), columns.containsAll(Arrays.asList("name", "v")));
		List<String> rows = FileUtils.readLines(new File(dir, (String) result.get("fileName")), "UTF-8");
		assertEquals(3, rows.size());

		// with the columns named
		File named = Files.createTempDirectory("adf-nas").toFile();
		// With only "name" asked for, each data line holds the bare name value.
		result = IBiz.remote(ExportCsvToNasService.class).onServer(pool).export(path, named.getPath(), new String[] { "name" });
		rows = FileUtils.readLines(new File(named, (String) result.get("fileName")), "UTF-8");
		assertEquals(new HashSet<String>(Arrays.asList("n1", "n2", "n3")), new HashSet<String>(rows));

		// a folder that cannot be made under a file: no result
		File file = File.createTempFile("adf-nas", ".tsv");
		// The parent is a regular file, so the directory cannot be created and the service returns
		// an empty map instead of throwing.
		result = IBiz.remote(ExportCsvToNasService.class).onServer(pool).export(path, new File(file, "dir").getPath());
		assertTrue(result.toString(), result.isEmpty());
	}

	@Test
	public void putDataWritesAnEntryAndShowBucketListsItsBucket() throws Exception {
		String path = createPath("/plg/put");
		IBiz.remote(PutDataFunction.class).onServer(pool).putData(path, "k1", "{\"v\":\"1\"}");
		assertEquals("1", JsonObject.append(adf.onPath(path).get("k1")).getValue("v"));
		String buckets = IBiz.remote(BucketDisplayFunction.class).onServer(pool).showBucket(path);
		// One line per entry in the form "key: K bucketID: N isPrimary: true"; exactly one line is
		// expected because the path holds one key.
		assertTrue(buckets, buckets.matches("(?s)key: k1 bucketID: \\d+ isPrimary: true\n"));
		try {
			IBiz.remote(PutDataFunction.class).onServer(pool).putData("/plg/none", "k1", "{\"v\":\"1\"}");
			fail("put into a path that does not exist");
		} catch (Exception e) {
			// Writing to a path that has no region fails with this message text.
			assertTrue(e.toString(), e.toString().contains("region not exist.[/plg/none]"));
		}
	}

	@Test
	public void batchImportLoadsRowsUnderTheirKeys() throws Exception {
		String path = createPath("/plg/import");
		ADFImport importer = new ADFImport();
		// Each row's key is built from its id column as a JSON object.
		importer.setKeys(new String[] { "id" });
		// the importing job's client has the path's region, as 016's DataLoadJobListener makes it
		RegionHelper.createProxyRegion("adf-grid", path);
		List<JsonObject> rows = new ArrayList<JsonObject>();
		rows.add(JsonObject.create().append("id", " 1").append("name", "a"));
		rows.add(JsonObject.create().append("id", "2").append("name", "b"));
		importer.batchImport("adf-grid", path, rows);
		// The id " 1" is stored under {"id":"1"}, so key values are trimmed.
		assertEquals("a", JsonObject.append(adf.onPath(path).get("{\"id\":\"1\"}")).getValue("name"));
		assertEquals("b", JsonObject.append(adf.onPath(path).get("{\"id\":\"2\"}")).getValue("name"));
	}

	@Test
	public void tableComparisonCdcWritesOnlyNewAndChangedRecords() throws Exception {
		String path = createPath("/plg/cdc");
		adf.onPath(path).put("same", "{\"a\":\"1\",\"b\":\"kept\"}");
		adf.onPath(path).put("changed", "{\"a\":\"1\"}");
		// FilterObject equality goes by key, so the set holds one filter per record.
		Set<FilterObject> filters = new HashSet<FilterObject>();
		filters.add(filter("same", "{\"a\":\"1\"}"));
		filters.add(filter("changed", "{\"a\":\"2\"}"));
		filters.add(filter("new", "{\"a\":\"3\"}"));
		// The filters route the call to the buckets of their keys.
		IBiz.remote(CdcService.class).onRegion(path, filters).execute();
		// unchanged in the fields sent: not written, so the field not sent stays
		assertEquals("kept", JsonObject.append(adf.onPath(path).get("same")).getValue("b"));
		// A changed record is written again with the new value.
		assertEquals("2", JsonObject.append(adf.onPath(path).get("changed")).getValue("a"));
		// A key not yet in the path is created.
		assertEquals("3", JsonObject.append(adf.onPath(path).get("new")).getValue("a"));
	}

	@Test
	public void gridObjectsMetaRebuildPutsTheObjectsOfATypeAgain() throws Exception {
		createPath("/plg/meta");
		// the data server records the path as an object of type REGION shortly after creating it
		String query = "select m.objectName from /_ADF/GRID_OBJECTS_META m where m.objectType.name = 'REGION'";
		Collection<?> regions = null;
		// Polls every 200 ms for up to 100 tries, about 20 seconds, until the new path is listed.
		for (int i = 0; i < 100 && (regions == null || !regions.toString().contains("/plg/meta")); i++) {
			Thread.sleep(200);
			// Put into a set so the comparison after the rebuild ignores row order and duplicates.
			regions = new HashSet<Object>((Collection<?>) pool.getQueryService().newQuery(query).execute());
		}
		assertTrue(String.valueOf(regions), regions.toString().contains("/plg/meta"));
		// The object type is sent as its ordinal.
		assertTrue(IBiz.remote(GridObjectsMetaRebuildService.class).onServer(pool).rebuild(GridObjectType.REGION.ordinal()));
		// After the rebuild, the REGION objects are the same set as before.
		assertEquals(regions, new HashSet<Object>((Collection<?>) pool.getQueryService().newQuery(query).execute()));
	}

	// ---- GemFire functions

	@Test
	public void hotDeployListenerFunctionSwapsTheListenerOfAPath() throws Exception {
		String path = createPath("/plg/listened");
		String cls = MarkListener.class.getName();
		// Run twice with the same class; each call reports that it added the listener.
		for (int i = 0; i < 2; i++) {
			Object added = FunctionService.onServer(pool).withArgs(new String[] { path, cls })
					.execute(HotDeployListenerFunction.class.getName()).getResult();
			assertTrue(String.valueOf(added), String.valueOf(added).contains("Added listener:" + cls + " for path:" + path));
		}
		adf.onPath(path).put("k1", "{\"v\":\"1\"}");
		// one listener of the class: the second call replaced the first
		assertEquals(Arrays.asList("k1"), FileUtils.readLines(new File(grid.home, "mark-listener.txt"), "UTF-8"));
	}

	@Test
	public void classPathFunctionAddsAJarWhoseListenerThePathThenTakes() throws Exception {
		String path = createPath("/plg/jar");
		String cls = "adftest.plugin.JarListener";
		// before the jar is added the function sends back the ClassNotFoundException
		Object notFound = FunctionService.onServer(pool).withArgs(new String[] { path, cls })
				.execute(HotDeployListenerFunction.class.getName()).getResult();
		// The function returns the exception text instead of throwing, so the check reads the
		// result.
		assertTrue(String.valueOf(notFound), String.valueOf(notFound).contains("ClassNotFoundException: " + cls));
		File jar = listenerJar(new File(grid.home, "listener.jar"));
		// addjar2cp takes the jar as a "-file <path>" argument.
		assertEquals("[Done]", String.valueOf(FunctionService.onServer(pool).withArgs(new String[] { "-file " + jar.getPath() })
				.execute("addjar2cp").getResult()));
		// Same call as above; now the jar's class can be loaded.
		FunctionService.onServer(pool).withArgs(new String[] { path, cls }).execute(HotDeployListenerFunction.class.getName())
				.getResult();
		adf.onPath(path).put("k1", "{\"v\":\"1\"}");
		assertEquals(Arrays.asList("k1"), FileUtils.readLines(new File(grid.home, "jar-listener.txt"), "UTF-8"));
		// Checks the answer of funx1 after the jar was added.
		assertEquals("[d]", String.valueOf(FunctionService.onServer(pool).execute("funx1").getResult()));
	}

	/** Writes the keys of the entries created in its path to mark-listener.txt of the data server's directory. */
	public static class MarkListener extends CacheListenerAdapter<Object, Object> {
		/**
		 * Only creations are written; updates and destroys are ignored.
		 */
		@Override
		public void afterCreate(EntryEvent<Object, Object> event) {
			try {
				FileUtils.writeStringToFile(new File("mark-listener.txt"), event.getKey() + "\n", "UTF-8", true);
			} catch (Exception e) {
				// afterCreate cannot throw checked exceptions, so the IO failure is wrapped.
				throw new IllegalStateException(e);
			}
		}
	}

	// ---- helpers

	/** The run settings of the rule checks, with the report copied to the directory of the export host. */
	private static String settings(String reportDir) {
		// batchSize 2 over the four people gives two batches. exportURL takes the form
		// user@host:directory:password.
		return "{\"batchSize\":2,\"rules\":" + JsonUtils.objectToJson(RULES) + ",\"counters\":["
				+ "{\"type\":\"is_blank\",\"headers\":[\"name\",\"age\"]},"
				+ "{\"type\":\"numeric\",\"headers\":[\"age\"]},"
				+ "{\"type\":\"duplicate_counter_aggregation\",\"mode\":\"aggregation\",\"headers\":[\"name\"]},"
				+ "{\"type\":\"duplicate_truefalse_aggregation\",\"mode\":\"aggregation\",\"headers\":[\"name\",\"age\"]}],"
				+ "\"exportURL\":\"adf@127.0.0.1:" + reportDir + ":secret\"}";
	}

	/** A path of four people: two names alike but for case and blanks, one age blank, one not a number. */
	private static String peoplePath(String path) throws Exception {
		// Keys p1 to p4, all string values, which the counter numbers above depend on.
		createPath(path);
		adf.onPath(path).put("p1", "{\"name\":\"Ann\",\"age\":\"30\"}");
		adf.onPath(path).put("p2", "{\"name\":\" ann\",\"age\":\"x\"}");
		adf.onPath(path).put("p3", "{\"name\":\"Bob\",\"age\":\"\"}");
		adf.onPath(path).put("p4", "{\"name\":\"Cy\",\"age\":\"41\"}");
		return path;
	}

	/** The rule service on the data servers of the grid. */
	private static RuleRemoteService rules() {
		// A proxy for the rule service on the data servers reached through pool.
		return IBiz.remote(RuleRemoteService.class).onServer(pool);
	}

	private static FilterObject filter(String key, String value) {
		FilterObject fo = new FilterObject();
		fo.setKey(key);
		// The resolver is the key itself, so each filter routes to the bucket of its own record.
		fo.setResolver(key);
		fo.setValue(value);
		return fo;
	}

	/** A partitioned path on the disk store plgd, known to this client. */
	private static String createPath(String path) throws Exception {
		// Created on disk store plgd, the store the pool was made for.
		assertTrue(IBiz.lookup(IUserRegionService.class).createPath(pool, new PathRequest(path, "plgd")).isSuccess());
		// Registers the path on this client so that adf.onPath can read and write it.
		GridUtils.addLocalPath("adf-grid", path);
		return path;
	}

	/** A jar of adftest.plugin.JarListener, which writes the keys it sees to jar-listener.txt. */
	private static File listenerJar(File jar) throws Exception {
		// Separate temp directories for the source and the compiled class.
		File src = Files.createTempDirectory("adf-jar-src").toFile();
		File classes = Files.createTempDirectory("adf-jar-classes").toFile();
		File f = new File(src, "adftest/plugin/JarListener.java");
		FileUtils.writeStringToFile(f, "package adftest.plugin;\n"
				+ "public class JarListener extends com.gemstone.gemfire.cache.util.CacheListenerAdapter<Object, Object> {\n"
				+ "  public void afterCreate(com.gemstone.gemfire.cache.EntryEvent<Object, Object> event) {\n"
				+ "    try { org.apache.commons.io.FileUtils.writeStringToFile(new java.io.File(\"jar-listener.txt\"),\n"
				+ "      event.getKey() + \"\\n\", \"UTF-8\", true); } catch (java.io.IOException e) { throw new IllegalStateException(e); } } }\n",
				"UTF-8");
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
			// -proc:none turns off annotation processing. The class path is the test run's
			// (Surefire's property, or java.class.path outside Surefire), so the GemFire and
			// commons-io types used by the source resolve.
			List<String> options = Arrays.asList("-proc:none", "-nowarn", "-d", classes.getPath(), "-cp",
					System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
			// call() is false when compilation fails, which stops the test here.
			assertTrue(javac.getTask(null, fm, null, options, null, fm.getJavaFileObjectsFromFiles(Arrays.asList(f))).call());
		}
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The jar holds only the class entry, under its package path, and no manifest.
			out.putNextEntry(new JarEntry("adftest/plugin/JarListener.class"));
			out.write(FileUtils.readFileToByteArray(new File(classes, "adftest/plugin/JarListener.class")));
			out.closeEntry();
		}
		return jar;
	}
}
