/*
 * Starts a locator and a data server as child processes, connects a client, and checks
 * Lucene-enabled paths created on the disk store "lucened". Each test creates its own path through
 * lucenePath and writes JSON values. Because the index follows the entries asynchronously, tests
 * wait through await before asserting. Queries go through the client API, the direct, streaming
 * and index-matrix services, the manager services and JMX. The grid, client and pool are set up
 * once and shared by all tests. The MMAP test replaces the data server process, so tests that run
 * after it use that server.
 */
package com.draledor.adf.grid.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.PageResults;
import com.draledor.adf.commands.DataStore;
import com.draledor.adf.commands.Locator;
import com.draledor.adf.commands.TestGrid;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.data.version.TypeRedefineRemoteService;
import com.draledor.adf.grid.indexer.AdfField;
import com.draledor.adf.grid.indexer.AdfFieldType;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.SimpleTopEntriesFunctionCollector;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.query.lucene.ILuceneDirectQueryService;
import com.draledor.adf.grid.query.lucene.ILuceneStreamingQueryService;
import com.draledor.adf.grid.query.lucene.LuceneDirectQueryOnServerService;
import com.draledor.adf.grid.query.lucene.LuceneIndexMatrixService;
import com.draledor.adf.grid.query.lucene.LuceneStreamingQueryOnServerService;
import com.draledor.adf.grid.query.lucene.StreamingQueryResultCollector;
import com.draledor.adf.grid.support.management.ILuceneManagerService;
import com.draledor.adf.grid.support.management.IUserRegionService;
import com.draledor.adf.grid.support.management.PathRequest;
import com.draledor.adf.grid.support.management.service.AqManagerServiceImpl;
import com.draledor.adf.grid.support.management.service.LuceneManagerService;
import com.draledor.adf.grid.utils.JsonUtils;
import com.gemstone.gemfire.cache.CacheTransactionManager;
import com.gemstone.gemfire.cache.client.ClientCacheFactory;
import com.gemstone.gemfire.cache.client.Pool;

/**
 * Paths created with Lucene enabled on a grid started from Locator and DataStore: their indexes
 * follow the entries through the paths' async event queues, and the query and management
 * services answer from them.
 */
public class LuceneQueryTest {

	/**
	 * Started once for the class; its home directory holds the property files and the work
	 * directory that the tests read and write.
	 */
	static TestGrid grid;
	static ADFService adf;
	static Pool pool;
	/** The grid's data server, until it is started again with MMAP directories. */
	static Process datastore;
	/**
	 * Set only by restartDataStoreWithMmap, which starts it with a plain ProcessBuilder rather
	 * than grid.start, so stopGrid stops it itself.
	 */
	static Process mmapDatastore;

	@BeforeClass
	public static void startGrid() throws Exception {
		// TestGrid.startGrid(), keeping the data server's process
		grid = new TestGrid();
		// The locator comes first and the data server second; the client connects only after the
		// locator logs the grid registration.
		grid.start("locator", Locator.class.getName(), "Locator started with name", "-port",
				String.valueOf(grid.locatorPort));
		datastore = grid.start("datastore", DataStore.class.getName(), "DataStore started with name");
		grid.waitFor("locator", "Register grid:");
		adf = grid.connect();
		// Every PathRequest in lucenePath names this disk store.
		pool = grid.createDisk("lucened");
	}

	@AfterClass
	public static void stopGrid() throws Exception {
		// Waits up to 20 seconds for the MMAP server to exit before the grid is closed; the result
		// of waitFor is not checked.
		if (mmapDatastore != null) {
			mmapDatastore.destroy();
			mmapDatastore.waitFor(20, TimeUnit.SECONDS);
		}
		if (grid != null) {
			grid.close();
		}
	}

	/**
	 * Creates the path through the region service with Lucene on, partitioned or replicated, and
	 * asserts that this succeeds, so each test must use a fresh path. It registers the path
	 * locally under "adf-grid" and returns a client view on it.
	 */
	static ADFService lucenePath(String path, boolean partition) {
		PathRequest req = new PathRequest(path, "lucened");
		req.setPartition(partition);
		req.setEnabledLucene(true);
		assertTrue(IBiz.lookup(IUserRegionService.class).createPath(pool, req).isSuccess());
		GridUtils.addLocalPath("adf-grid", path);
		return adf.onPath(path);
	}

	/** Puts n people p0..p(n-1), person i of age 10 + i and city "c" + i % 3. */
	static void putPeople(ADFService p, int n) {
		// For example, i = 4 gives key p4 with name n4, age 14 and city c1. Cities cycle c0, c1,
		// c2, so among 30 people each city holds 10, which the counts below rely on.
		for (int i = 0; i < n; i++) {
			p.put("p" + i, "{\"name\":\"n" + i + "\",\"age\":" + (10 + i) + ",\"city\":\"c" + (i % 3) + "\"}");
		}
	}

	/** Waits until the call gives the expected value (the index follows the entries asynchronously). */
	static <T> T await(T expected, Callable<T> call) throws Exception {
		T last = null;
		// Polls up to 150 times with 200 ms between tries, about 30 seconds, and then fails
		// through assertEquals with the last value seen. The check calls equals on expected, so
		// expected must not be null and must have the same boxed type as the result: 3L against a
		// long, 30 against an int size.
		for (int i = 0; i < 150; i++) {
			last = call.call();
			if (expected.equals(last)) {
				return last;
			}
			Thread.sleep(200);
		}
		assertEquals(expected, last);
		return last;
	}

	static List<String> names(List<String> values) {
		List<String> names = new ArrayList<>();
		for (String v : values) {
			// Parses each value as a JSON map and takes its "name"; a value without a name adds
			// null.
			names.add((String) JsonUtils.jsonToObject(v, Map.class).get("name"));
		}
		return names;
	}

	/**
	 * Values keep whatever type the JSON parser gives them; the integer test compares them with
	 * Integer lists.
	 */
	static List<Object> field(String name, List<String> values) {
		List<Object> found = new ArrayList<>();
		for (String v : values) {
			found.add(JsonUtils.jsonToObject(v, Map.class).get(name));
		}
		return found;
	}

	static List<String> keys(List<Entry<String, String>> entries) {
		List<String> keys = new ArrayList<>();
		for (Entry<String, String> e : entries) {
			keys.add(e.getKey());
		}
		return keys;
	}

	@Test
	public void partitionedPathIndexedAsEntriesChange() throws Exception {
		ADFService p = lucenePath("/lucene/people", true);
		p.put("k1", "{\"name\":\"ann\",\"age\":30}");
		p.put("k2", "{\"name\":\"bob\",\"age\":40}");
		p.put("k3", "{\"name\":\"cid\",\"age\":50}");
		await(List.of("ann"), () -> names(p.queryForList("name:ann")));
		// After ann is found, *:* must match all three entries.
		assertEquals(3, p.queryForList("*:*").size());

		// The old name must leave the index as the new one enters it; await covers the delay for
		// the removal.
		p.put("k1", "{\"name\":\"amy\",\"age\":31}");
		await(List.of(), () -> names(p.queryForList("name:ann")));
		assertEquals(List.of("amy"), names(p.queryForList("name:amy")));

		p.remove("k2");
		await(List.of(), () -> names(p.queryForList("name:bob")));
		// With k1 now amy and k2 removed, name order gives amy, then cid.
		await(List.of("amy", "cid"), () -> names(p.queryForList("*:*", "name asc")));
	}

	@Test
	public void replicatedPathIndexedAsEntriesChange() throws Exception {
		ADFService p = lucenePath("/lucene/repl", false);
		p.put("r1", "{\"name\":\"ann\"}");
		p.put("r2", "{\"name\":\"bob\"}");
		await(List.of("ann", "bob"), () -> names(p.queryForList("*:*", "name asc")));
		p.remove("r1");
		await(List.of("bob"), () -> names(p.queryForList("*:*", "name asc")));
	}

	@Test
	public void invalidatedEntryLeavesTheIndex() throws Exception {
		String path = "/lucene/invalidate";
		ADFService p = lucenePath(path, false);
		putPeople(p, 3);
		// Asked of one server through the manager service; the expected value is a Long so that
		// equals can match it.
		await(3L, () -> IBiz.remote(LuceneManagerService.class).onServer(path).getIndexCount(path));
		// this GemFire queues an entry's invalidate for the path's async event queue only from a committed
		// transaction on a replicated path
		CacheTransactionManager tx = ClientCacheFactory.getAnyInstance().getCacheTransactionManager();
		tx.begin();
		// The invalidate is made on the client's region inside the transaction and reaches the
		// server on commit.
		RegionHelper.getRegion(path).invalidate("p1");
		tx.commit();
		// Invalidating one of the three entries leaves two documents.
		await(2L, () -> IBiz.remote(LuceneManagerService.class).onServer(path).getIndexCount(path));
	}

	@Test
	public void directQueriesFindAllAndSortedTopN() throws Exception {
		ADFService p = lucenePath("/lucene/direct", true);
		putPeople(p, 30);
		// List.size gives an int, hence 30 and not 30L.
		await(30, () -> p.queryForList("*:*").size());

		// Runs on the server holding the path and returns one map of all entries, 30 here.
		Map<?, ?> all = IBiz.remote(LuceneDirectQueryOnServerService.class).onServer("/lucene/direct")
				.findAll("/lucene/direct");
		assertEquals(30, all.size());

		// 30 hits over many buckets, the 5 oldest in order
		assertEquals(List.of("n29", "n28", "n27", "n26", "n25"),
				names(adf.onPath("/lucene/direct").useLimit(5).queryForList("*:*", "age desc")));
		// City c2 holds i = 2, 5, 8, and so on; ascending age with limit 3 gives n2, n5, n8.
		assertEquals(List.of("n2", "n5", "n8"),
				names(adf.onPath("/lucene/direct").useLimit(3).queryForList("city:c2", "age asc")));
		// a range on the ages (same number of digits), most recent first
		assertEquals(List.of("n14", "n13", "n12"), names(p.queryForList("age:[22 TO 24]", "age desc")));

		// the region service itself, its members' top entries merged by the client's collector
		SimpleLuceneParam param = new SimpleLuceneParam("city:c1", null, "age asc");
		param.setLimit(2);
		// Called in this JVM; the collector merges the members' top entries by age ascending. City
		// c1 holds i = 1, 4, 7, and so on, so the two youngest are p1 and p4.
		Object[] found = IBiz.lookup(ILuceneDirectQueryService.class).queryForListLocally("/lucene/direct",
				new SimpleTopEntriesFunctionCollector(2, "age asc", false, "/lucene/direct", -1), param);
		List<Object> keys = new ArrayList<>();
		// Each result is a map entry, and only the keys are compared.
		for (Object e : found) {
			keys.add(((Entry<?, ?>) e).getKey());
		}
		assertEquals(List.of("p1", "p4"), keys);
	}

	@Test
	public void pagedQueryInTwoSteps() throws Exception {
		ADFService p = lucenePath("/lucene/paged", true);
		putPeople(p, 30);
		await(30, () -> p.queryForList("*:*").size());

		// Page 2 of size 7 in age order: page 1 holds p0..p6, so page 2 is p7..p13, while the
		// total still counts all 30 hits.
		PageResults<String> page = p.queryPage("*:*", "age asc", 2, 7);
		assertEquals(30, page.getTotalCount());
		assertEquals(List.of("p7", "p8", "p9", "p10", "p11", "p12", "p13"), keys(page.getEntries()));
	}

	@Test
	public void queryTheParserRejects() throws Exception {
		ADFService p = lucenePath("/lucene/bad", true);
		try {
			// The unbalanced parenthesis fails parsing, and the error message must carry the query
			// text.
			p.queryForList("name:(ann");
			fail("parsed");
		} catch (ADFException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("name:(ann"));
		}
		// the two-step query: its members' error comes back from its collector
		try {
			p.queryPage("name:(ann", "name asc", 1, 10);
			fail("parsed");
		} catch (ADFException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("name:(ann"));
		}
	}

	/** The keys of the streamed results, in the order they came. */
	static List<String> streamedKeys(StreamingQueryResultCollector c) throws Exception {
		// Blocks on take until a result marked as end arrives, with no timeout. Each other
		// result's data is a map whose keys are added in arrival order.
		List<String> keys = new ArrayList<>();
		BlockingQueue<SendResult> queue = c.getResult();
		for (SendResult r = queue.take(); !r.isEnd(); r = queue.take()) {
			for (Object k : ((Map<?, ?>) r.getData()).keySet()) {
				keys.add(String.valueOf(k));
			}
		}
		return keys;
	}

	@Test
	public void streamingQueries() throws Exception {
		String path = "/lucene/stream";
		ADFService p = lucenePath(path, true);
		putPeople(p, 30);
		await(30, () -> p.queryForList("*:*").size());

		// unsorted, straight from the servers' buckets
		StreamingQueryResultCollector c = new StreamingQueryResultCollector();
		IBiz.remote(LuceneStreamingQueryOnServerService.class).withResultCollector(c).onServer(path)
				.queryInStreaming(path, new SimpleLuceneParam("city:c1", null, null), false);
		List<String> keys = streamedKeys(c);
		// Unsorted streaming promises no order, so the keys are sorted as strings: p10 comes
		// before p4.
		Collections.sort(keys);
		// City c1 holds i = 1, 4, and so on up to 28, which is ten keys.
		assertEquals(List.of("p1", "p10", "p13", "p16", "p19", "p22", "p25", "p28", "p4", "p7"), keys);

		// sorted top 4 of 30 hits
		SimpleLuceneParam sorted = new SimpleLuceneParam("*:*", null, "age desc");
		sorted.setLimit(4);
		c = new StreamingQueryResultCollector();
		IBiz.remote(LuceneStreamingQueryOnServerService.class).withResultCollector(c).onServer(path)
				.queryInStreaming(path, sorted, false);
		// With age descending and limit 4, the keys arrive in order, the four oldest first.
		assertEquals(List.of("p29", "p28", "p27", "p26"), streamedKeys(c));

		// the region service itself, called on the path's region: all entries
		c = new StreamingQueryResultCollector();
		IBiz.lookup(ILuceneStreamingQueryService.class).queryInStreamingLocally(path, c,
				new SimpleLuceneParam("*:*", null, null));
		// All 30 entries are streamed, counted rather than compared because their order is not
		// fixed.
		assertEquals(30, streamedKeys(c).size());
	}

	@Test
	public void pagesFromTheIndexMatrix() throws Exception {
		String path = "/lucene/matrix";
		ADFService p = lucenePath(path, true);
		putPeople(p, 30);
		await(30, () -> p.queryForList("*:*").size());
		// Page 3 of size 4 by age skips the eight entries p0..p7, which gives p8..p11.
		SimpleLuceneParam param = new SimpleLuceneParam("*:*", null, "age asc");
		param.setPath(path);
		param.setPageNo(3);
		param.setPageSize(4);
		ServerPageResults page = IBiz.remote(LuceneIndexMatrixService.class).onServer(path).queryPageOnServer(param);
		assertEquals(30, page.getTotalCount());
		assertEquals(List.of("p8", "p9", "p10", "p11"), page.getKeys());
		// again, from the cached blocks
		page = IBiz.remote(LuceneIndexMatrixService.class).onServer(path).queryPageOnServer(param);
		assertEquals(List.of("p8", "p9", "p10", "p11"), page.getKeys());

		// After the server's cache is cleared, the page is built again and must come out the same.
		IBiz.remote(LuceneIndexMatrixService.class).onServer(path).clearCacheOnServer(param);
		page = IBiz.remote(LuceneIndexMatrixService.class).onServer(path).queryPageOnServer(param);
		assertEquals(List.of("p8", "p9", "p10", "p11"), page.getKeys());

		// counted on the members holding the path's buckets (all created by now) and added up
		ILuceneIndexMatrixService api = IBiz.lookup(ILuceneIndexMatrixService.class);
		// City c0 holds i = 0, 3, and so on up to 27, ten entries; the count is compared as a
		// long.
		assertEquals(10L, api.count(path, new SimpleLuceneParam("city:c0", null, null)));
	}

	@Test
	public void pagesOfAJoin() throws Exception {
		ADFService people = lucenePath("/lucene/jpeople", true);
		ADFService cities = lucenePath("/lucene/jcities", true);
		// People p0..p5 have cities c0, c1, c2, c0, c1, c2, and only c0 and c1 exist in the cities
		// path.
		putPeople(people, 6);
		cities.put("c0", "{\"city\":\"c0\",\"label\":\"zero\"}");
		cities.put("c1", "{\"city\":\"c1\",\"label\":\"one\"}");
		await(6, () -> people.queryForList("*:*").size());
		await(2, () -> cities.queryForList("*:*").size());

		// The right side of the join: every city, read from /lucene/jcities.
		SimpleLuceneParam right = new SimpleLuceneParam("*:*", null, "city asc");
		right.setPath("/lucene/jcities");
		SimpleLuceneParam left = new SimpleLuceneParam("*:*", null, "city asc");
		left.setPath("/lucene/jpeople");
		left.setPageNo(1);
		left.setPageSize(10);
		// withJoin, joinParts and joinCondition together make the left page a join with the right
		// query on the field city.
		left.setWithJoin(true);
		left.setJoinParts(right);
		left.setJoinCondition("city");
		ServerPageResults page = IBiz.remote(LuceneIndexMatrixService.class).onServer("/lucene/jpeople")
				.queryPageOnServer(left);
		Set<String> pairs = new HashSet<>();
		// Each joined key is a String array of the left key and the right key. The keys are joined
		// with + into a set, so the order of rows does not matter; p2 and p5 find no city and give
		// no pair.
		for (Object k : page.getKeys()) {
			pairs.add(String.join("+", (String[]) k));
		}
		assertEquals(Set.of("p0+c0", "p3+c0", "p1+c1", "p4+c1"), pairs);
	}

	@Test
	public void rangeAndOrderOnAnIntegerField() throws Exception {
		String path = "/lucene/nums";
		ADFService p = lucenePath(path, true);
		// the path's field "n" indexed as an integer
		List<String> set = IBiz.remote(TypeRedefineRemoteService.class).onServer(pool).setFieldDefs(path,
				new AdfField[] { new AdfField("n", AdfFieldType.INTEGER, true, false) });
		// The remote call answers with one status string here, success.
		assertEquals(List.of("success"), set);
		for (int i = 1; i <= 20; i++) {
			p.put("n" + i, "{\"n\":" + i + "}");
		}
		await(20, () -> p.queryForList("*:*").size());

		assertEquals(List.of(7), field("n", p.queryForList("n:7")));
		// 8 hits, the 3 highest (numeric order: 12 above 9)
		assertEquals(List.of(12, 11, 10), field("n", adf.onPath(path).useLimit(3).queryForList("n:[5 TO 12]", "n desc")));
		// The eight values 5..12 come in numeric order; text order would put 10, 11 and 12 before
		// 5.
		assertEquals(List.of(5, 6, 7, 8, 9, 10, 11, 12), field("n", p.queryForList("n:[5 TO 12]", "n asc")));
	}

	/** Puts an entry while the path's async event queue is off: the index misses it. */
	static void putUnindexed(ADFService p, String path, String key, String value) throws Exception {
		// disableAq and enableAq run on every server of the path. The one-second sleep lets the
		// put land while the queue is off, and later writes are indexed again.
		IBiz.remote(AqManagerServiceImpl.class).onServers(path).disableAq(path);
		p.put(key, value);
		Thread.sleep(1000);
		IBiz.remote(AqManagerServiceImpl.class).onServers(path).enableAq(path);
	}

	@Test
	public void managerViewsRebuildsOptimizesAndReopens() throws Exception {
		String path = "/lucene/manage";
		ADFService p = lucenePath(path, true);
		putPeople(p, 5);
		await(5, () -> p.queryForList("*:*").size());

		assertEquals(5L, (long) IBiz.remote(LuceneManagerService.class).onServer(path).getIndexCount(path));
		// Read across the path's servers, this gives one string per document here: five, one of
		// which holds n3.
		List<String> docs = IBiz.remote(LuceneManagerService.class).onServers(path).viewIndex(path);
		assertEquals(5, docs.size());
		assertTrue(docs.toString(), docs.toString().contains("n3"));
		List<String> fields = new ArrayList<>();
		for (AdfField f : IBiz.remote(LuceneManagerService.class).onServer(path).viewFields(path)) {
			fields.add(f.getName());
		}
		// _id_ is indexed beside the JSON's own fields name, age and city.
		assertTrue(fields.toString(), fields.containsAll(List.of("_id_", "name", "age", "city")));

		putUnindexed(p, path, "late", "{\"name\":\"late\"}");
		// The late entry is in the region but not in the index, so it is found only after
		// rebuildIndex reindexes from the region; then all six entries match.
		assertEquals(List.of(), names(p.queryForList("name:late")));
		IBiz.lookup(ILuceneManagerService.class).rebuildIndex(path);
		await(List.of("late"), () -> names(p.queryForList("name:late")));
		assertEquals(6, p.queryForList("*:*").size());

		// After optimize and reopening the writer, a fresh put must still reach the index, seven
		// documents in all.
		IBiz.remote(LuceneManagerService.class).onServers(path).optimizeIndex(path);
		IBiz.remote(LuceneManagerService.class).onServers(path).reopenWriter(path);
		p.put("next", "{\"name\":\"next\"}");
		await(List.of("next"), () -> names(p.queryForList("name:next")));
		assertEquals(7L, (long) IBiz.remote(LuceneManagerService.class).onServer(path).getIndexCount(path));
	}

	@Test
	public void curationIndexRebuildsThePathsOfADefinition() throws Exception {
		String path = "/lucene/curated";
		ADFService p = lucenePath(path, true);
		// Written with the queue off, so the path's index stays empty.
		putUnindexed(p, path, "c1", "{\"name\":\"one\"}");
		assertEquals(List.of(), p.queryForList("*:*"));

		// a curation definition naming the path, on the classpath of the child (the grid's directory)
		File xml = new File(grid.home, "lucenecur/index.xml");
		xml.getParentFile().mkdirs();
		FileUtils.writeStringToFile(xml, "<adf-curation><curation mainRegion=\"" + path + "\" viewRegion=\"" + path
				+ "\"><regions><region path=\"" + path + "\" /></regions></curation></adf-curation>", "UTF-8");
		// As with the locator and data server, grid.start waits for the given line, here "index
		// build complete". The child is then destroyed, and its output must name this path.
		Process index = grid.start("curationindex", "com.draledor.adf.CurationIndex", "index build complete", "-xml",
				"lucenecur/index.xml", "-drl", "index.drl", "-gridId", "adf-grid");
		index.destroy();
		assertTrue(grid.output("curationindex"), grid.output("curationindex").contains("Path " + path + " index build complete"));
		// Rebuilt from the region, the index now finds the entry.
		await(List.of("one"), () -> names(p.queryForList("*:*")));
	}

	@Test
	public void luceneIndexerMBeanCountsThePathsChanges() throws Exception {
		String path = "/lucene/mbean";
		ADFService p = lucenePath(path, true);
		// Three writes to new keys, one update of a and one removal of b; the counters below must
		// read 3, 1 and 1.
		p.put("a", "{\"name\":\"a\"}");
		p.put("b", "{\"name\":\"b\"}");
		p.put("c", "{\"name\":\"c\"}");
		p.put("a", "{\"name\":\"aa\"}");
		p.remove("b");
		await(List.of("aa", "c"), () -> names(p.queryForList("*:*", "name asc")));

		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + grid.jmxPort + "/jmxrmi");
		try (JMXConnector c = JMXConnectorFactory.connect(url)) {
			MBeanServerConnection mbs = c.getMBeanServerConnection();
			// The trailing * matches the member-level indexer bean for this path whatever other
			// key properties it has; await waits until exactly one such bean is registered.
			ObjectName pattern = new ObjectName("GemFire:service=LuceneIndexer,name=" + path + ",type=Member,*");
			await(1, () -> mbs.queryNames(pattern, null).size());
			ObjectName name = mbs.queryNames(pattern, null).iterator().next();
			// The attributes are compared as Long values, hence 3L and 1L.
			await(List.of(3L, 1L, 1L), () -> List.of(mbs.getAttribute(name, "Writes"), mbs.getAttribute(name, "Updates"),
					mbs.getAttribute(name, "Removes")));
		}
	}

	/**
	 * Stops the grid's data server and starts it again (the same work directory, so the same
	 * member and data) from a directory whose adf.properties sets lucene.directory=MMAP.
	 */
	static void restartDataStoreWithMmap() throws Exception {
		datastore.destroy();
		// The old server must exit within 60 seconds before the new one is started.
		assertTrue(datastore.waitFor(60, TimeUnit.SECONDS));
		File home = new File(grid.home, "mmap");
		home.mkdirs();
		Properties props = new Properties();
		// Copies the grid's adf.properties and changes only lucene.directory, so every other
		// setting is kept.
		try (InputStream in = new FileInputStream(new File(grid.home, "adf.properties"))) {
			props.load(in);
		}
		props.setProperty("lucene.directory", "MMAP");
		try (OutputStream out = new FileOutputStream(new File(home, "adf.properties"))) {
			props.store(out, "test grid, MMAP Lucene directories");
		}
		// Surefire's class path when it is set, otherwise this JVM's. The mmap directory is put
		// first so its adf.properties is found before any other.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		File out = new File(home, "datastore.out");
		// Uses the same Java binary with the listed module openings, and sends all output to
		// datastore.out, which is polled for the start line.
		mmapDatastore = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens",
				"java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.nio=ALL-UNNAMED", "--add-exports",
				"java.naming/com.sun.jndi.ldap=ALL-UNNAMED", "-cp", home.getPath() + File.pathSeparator + cp,
				DataStore.class.getName()).directory(home).redirectErrorStream(true).redirectOutput(out).start();
		// Polls every 300 ms for up to three minutes and fails at once if the process dies.
		long end = System.currentTimeMillis() + 180_000;
		while (!(out.exists() && FileUtils.readFileToString(out, "UTF-8").contains("DataStore started with name"))) {
			assertTrue("data server ended", mmapDatastore.isAlive());
			assertTrue("data server not started in time", System.currentTimeMillis() < end);
			Thread.sleep(300);
		}
	}

	/** The index files (segments_N) of the path's buckets in the work directory's MMAP directories. */
	static List<Path> mmapIndexFiles(String path) throws Exception {
		try (Stream<Path> files = Files.walk(new File(grid.home, "work").toPath())) {
			// The path is matched literally, with / as the separator: for /lucene/mmap a file like
			// work/.../lucene/x/lucene/mmap/7/segments_2 matches, with one directory level before
			// the path and a numeric bucket directory after it.
			return files.filter(f -> f.getFileName().toString().startsWith("segments_")
					&& f.toString().matches(".*/lucene/[^/]+" + path + "/\\d+/segments_\\d+")).collect(Collectors.toList());
		}
	}

	@Test
	public void indexInRegionsThenInMemoryMappedFiles() throws Exception {
		// stored in the regions /_RTM/<path>.files and .chunks
		ADFService stored = lucenePath("/lucene/stored", true);
		putPeople(stored, 3);
		await(3, () -> stored.queryForList("*:*").size());
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + grid.jmxPort + "/jmxrmi");
		try (JMXConnector c = JMXConnectorFactory.connect(url)) {
			MBeanServerConnection mbs = c.getMBeanServerConnection();
			// The two region names are the path with its slashes turned into underscores, under
			// /_RTM. Each must be registered and hold entries before the check that no segments
			// files exist on disk.
			for (String r : List.of("/_RTM/_lucene_stored.files", "/_RTM/_lucene_stored.chunks")) {
				ObjectName name = new ObjectName("GemFire:service=Region,name=" + r + ",type=Distributed");
				await(true, () -> mbs.isRegistered(name) && (Long) mbs.getAttribute(name, "SystemRegionEntryCount") > 0);
			}
		}
		assertEquals(List.of(), mmapIndexFiles("/lucene/stored"));

		// Paths created after this point get MMAP directories.
		restartDataStoreWithMmap();
		String path = "/lucene/mmap";
		ADFService p = lucenePath(path, true);
		putPeople(p, 10);
		// p0 is renamed zed and p1 is removed, which leaves nine entries. p8 and p9 are untouched,
		// so the two oldest are still n9 and n8.
		p.put("p0", "{\"name\":\"zed\",\"age\":10}");
		p.remove("p1");
		await(List.of("zed"), () -> names(p.queryForList("name:zed")));
		await(9, () -> p.queryForList("*:*").size());
		assertEquals(List.of("n9", "n8"), names(adf.onPath(path).useLimit(2).queryForList("*:*", "age desc")));
		assertTrue(mmapIndexFiles(path).size() > 0);
	}
}
