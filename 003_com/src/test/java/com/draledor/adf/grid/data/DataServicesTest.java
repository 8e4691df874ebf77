/*
 * Starts one master grid for the class, connects this JVM as its client and creates the shared
 * disk store datad, which every test path names. Each test makes its own path through create,
 * switching on the temporal, Lucene or logic-key features it needs. It then calls the servers'
 * services through IBiz proxies bound to the grid's pool, a path or a key. Results the servers
 * produce later, such as schema history, indexes and stats, are read through await, which polls
 * until a non-null answer.
 */
package com.draledor.adf.grid.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.commands.TestGrid;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.data.temporal.TemporalKey;
import com.draledor.adf.grid.data.temporal.TemporalRegionService;
import com.draledor.adf.grid.data.verhist.RegionPdxTypeRemoteService;
import com.draledor.adf.grid.data.verhist.RegionPdxTypeValue;
import com.draledor.adf.grid.data.version.TypeRedefineRemoteService;
import com.draledor.adf.grid.data.version.VersionService;
import com.draledor.adf.grid.indexer.AdfField;
import com.draledor.adf.grid.indexer.AdfFieldType;
import com.draledor.adf.grid.internal.RegionOpService;
import com.draledor.adf.grid.manager.logickey.LogicKeyService;
import com.draledor.adf.grid.perf.OperationStatItem;
import com.draledor.adf.grid.support.context.ADFMetaService;
import com.draledor.adf.grid.support.management.IUserRegionService;
import com.draledor.adf.grid.support.management.PathRequest;
import com.draledor.adf.grid.view3.test.ViewSimpleTestRemote;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.cache.execute.FunctionAdapter;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.FunctionService;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.gemstone.gemfire.pdx.internal.PdxType;

/**
 * The data services of the data servers, called from a client of a grid started with TestGrid:
 * temporal data, versions and schema history, field definitions, data per PDX type, logic keys,
 * region operations and the perf stats the async filters record.
 */
public class DataServicesTest {

	static TestGrid grid;
	static ADFService adf;
	static Pool pool;

	@BeforeClass
	public static void startGrid() throws Exception {
		grid = new TestGrid().startGrid();
		adf = grid.connect();
		// Needs the connection from the line above; every path created later names this disk
		// store.
		pool = grid.createDisk("datad");
	}

	@AfterClass
	public static void stopGrid() {
		if (grid != null) {
			grid.close();
		}
	}

	/** Creates the path on the grid and maps it to the grid on this client. */
	static String create(String path, boolean temporal, boolean lucene, boolean logicKey) {
		PathRequest req = new PathRequest(path, "datad");
		req.setEnabledTemporal(temporal);
		req.setEnabledLucene(lucene);
		req.setEnableLogicKey(logicKey);
		// Creation is asserted here, so a refused path fails the calling test at once.
		assertTrue(IBiz.lookup(IUserRegionService.class).createPath(pool, req).isSuccess());
		GridUtils.addLocalPath("adf-grid", path);
		return path;
	}

	/** Asks until the answer is not null (async queues and indexes catch up), at most 30 s. */
	static <T> T await(Callable<T> call) throws Exception {
		T v = null;
		// The call runs before each sleep, so a first non-null answer comes back without waiting;
		// after 150 tries 200 ms apart null is returned. Callers waiting for a particular value
		// map other answers to null.
		for (int i = 0; i < 150 && (v = call.call()) == null; i++) {
			Thread.sleep(200);
		}
		return v;
	}

	static Object meta(String path, MetaTypes type) {
		// Answers an Object; the tests compare the VERHIST and VERSION answers with strings such
		// as "2" and "v1".
		return IBiz.remote(ADFMetaService.class).onServer(pool).getMetaValue(path, type);
	}

	static TemporalRegionService temporal(String path, String identityKey) {
		// Unlike the pool-bound proxies, this one is bound to the path and the identity key.
		return IBiz.remote(TemporalRegionService.class).onRegion(path, identityKey);
	}

	static String field(PdxInstance pdx, String name) {
		// A null instance gives null, but a field missing from a present instance gives the text
		// "null".
		return pdx == null ? null : String.valueOf(pdx.getField(name));
	}

	@Test
	public void temporalWritesAndAsOfReads() throws Exception {
		String p = create("/data/temporal", true, false, false);
		// city x valid from 100, written at 1000; city y valid from 150, written at 2000
		temporal(p, "c1").putTemporal(p, "c1", PdxUtils.fromJson("{\"name\":\"ann\",\"city\":\"x\"}"), 100,
				Long.MAX_VALUE, 1000, null);
		temporal(p, "c1").putTemporal(p, "c1", PdxUtils.fromJson("{\"name\":\"ann\",\"city\":\"y\"}"), 150,
				Long.MAX_VALUE, 2000, null);
		// the same value again for the same valid range is no new record
		temporal(p, "c1").putTemporal(p, "c1", PdxUtils.fromJson("{\"name\":\"ann\",\"city\":\"y\"}"), 150,
				Long.MAX_VALUE, 2500, null);

		// getAsof takes a valid time, then a known time: at valid 160 and known 1500 only the 1000
		// write is known, so x; at known 3000 the y record, valid from 150, applies.
		assertEquals("x", field(temporal(p, "c1").getAsof(p, "c1", 160, 1500), "city"));
		PdxInstance now = temporal(p, "c1").getAsof(p, "c1", 160, 3000);
		assertEquals("y", field(now, "city"));
		assertEquals("only the written fields", new HashSet<String>(Arrays.asList("name", "city")),
				new HashSet<String>(now.getFieldNames()));
		// At valid 120, before y's 150, x still holds even at known 3000.
		assertEquals("x", field(temporal(p, "c1").getAsof(p, "c1", 120, 3000), "city"));

		List<TemporalKey> history = new ArrayList<TemporalKey>(temporal(p, "c1").getHistoryDump("c1").keySet());
		// Three puts leave two records because the third repeated the second's value and range; by
		// written time the first is the 1000 write, the second the one valid from 150.
		assertEquals(history.toString(), 2, history.size());
		history.sort(Comparator.comparingLong(TemporalKey::getWrittenTime));
		assertEquals(1000, history.get(0).getWrittenTime());
		assertEquals(150, history.get(1).getValidFrom());
	}

	@Test
	public void temporalReadsOutsideTheHistory() throws Exception {
		String p = create("/data/temporal2", true, false, false);
		// One record valid from 100 up to 200, written at 1000.
		temporal(p, "c2").putTemporal(p, "c2", PdxUtils.fromJson("{\"name\":\"bob\"}"), 100, 200, 1000, null);
		assertEquals("bob", field(temporal(p, "c2").getAsof(p, "c2", 150, 1000), "name"));
		// before valid from, at valid to, known before it was written, and a key never written
		assertNull(temporal(p, "c2").getAsof(p, "c2", 99, 3000));
		// Valid 200 finds nothing, so the range is [100, 200); known 999 is just before the write
		// at 1000.
		assertNull(temporal(p, "c2").getAsof(p, "c2", 200, 3000));
		assertNull(temporal(p, "c2").getAsof(p, "c2", 150, 999));
		assertNull(temporal(p, "nobody").getAsof(p, "nobody", 150, 3000));
		// a removal for the valid range: nothing is valid from now on
		assertTrue(temporal(p, "c2").remove(p, "c2", 100, 200, null));
		// Even at known time Long.MAX_VALUE nothing is valid, yet known time 1000 still finds bob,
		// so the removal leaves the earlier history readable.
		assertNull(temporal(p, "c2").getAsof(p, "c2", 150, Long.MAX_VALUE));
		assertEquals("bob", field(temporal(p, "c2").getAsof(p, "c2", 150, 1000), "name"));
	}

	@Test
	public void schemaHistoryAndVersions() throws Exception {
		final String p = create("/data/hist", false, false, false);
		adf.onPath(p).put("k1", "{\"a\":1}");
		// await returns the first non-null answer, which is expected to be "1" once the first type
		// is recorded.
		assertEquals("1", await(() -> meta(p, MetaTypes.VERHIST)));
		// a PDX type with a new field: a new history version, the version's columns grow
		adf.onPath(p).put("k2", "{\"a\":2,\"b\":\"x\"}");
		// Here any answer but "2" becomes null, so polling continues until the second type is
		// recorded.
		assertEquals("2", await(() -> "2".equals(meta(p, MetaTypes.VERHIST)) ? "2" : null));
		assertEquals("v1", meta(p, MetaTypes.VERSION));
		List<List<String>> keyAndCols = await(() -> {
			List<List<String>> kc = IBiz.remote(TypeRedefineRemoteService.class).onServer(pool).getKeyAndColNames(p);
			// Polled until the second list holds two column names; the first list is not checked.
			return kc.get(1).size() == 2 ? kc : null;
		});
		assertEquals(Arrays.asList("a", "b"), keyAndCols.get(1));
		assertEquals(2, IBiz.remote(RegionPdxTypeRemoteService.class).onServer(pool).getAllPdxTypeByRegion(p).size());

		// the version service of the data server: the next version after v1
		List<?> next = (List<?>) FunctionService.onServer(pool).withArgs(p).execute(new NextVersion()).getResult();
		// The one result is [current, next], so get(0) is [v1, v2].
		assertEquals(Arrays.asList("v1", "v2"), next.get(0));
	}

	/** VersionService.getCurrentVersion and getNextVersion of the path, on the data server. */
	public static class NextVersion extends FunctionAdapter {
		private static final long serialVersionUID = 1L;

		@Override
		public void execute(FunctionContext fc) {
			// Runs on the data server, which builds its own VersionService; the path comes as the
			// function argument.
			VersionService vs = DataServiceFactory.createVersionService();
			String path = (String) fc.getArguments();
			// Both versions go back in one lastResult, which ends the result stream.
			fc.getResultSender().lastResult(Arrays.asList(vs.getCurrentVersion(path), vs.getNextVersion(path)));
		}

		@Override
		public String getId() {
			return getClass().getName();
		}

		@Override
		public boolean isHA() {
			// Not highly available, so the function service does not re-execute it after a
			// failure.
			return false;
		}
	}

	@Test
	public void fieldDefinitions() throws Exception {
		final String p = create("/data/fields", false, false, false);
		adf.onPath(p).put("k1", "{\"a\":1,\"b\":\"x\"}");
		// Waits until the path has a version before defining its fields.
		await(() -> meta(p, MetaTypes.VERSION));
		TypeRedefineRemoteService srv = IBiz.remote(TypeRedefineRemoteService.class).onServer(pool);
		AdfField a = new AdfField("a", AdfFieldType.INTEGER, true, false);
		// a is typed INTEGER; b keeps what the one-argument constructor gives. The answer is a
		// list of status texts.
		assertEquals(Arrays.asList("success"), srv.setFieldDefs(p, new AdfField[] { a, new AdfField("b") }));
		AdfField[] defs = srv.getFieldDefs(p).get(0);
		assertEquals(2, defs.length);
		assertEquals(AdfFieldType.INTEGER, defs[0].getFieldType());
		// a reserved field cannot be typed, and nothing is stored
		assertEquals(Arrays.asList("fail: cannot set type for reserved field [_UUID_]"),
				srv.setFieldDefs(p, new AdfField[] { new AdfField("_UUID_") }));
		// The refused call left a's INTEGER type in place.
		assertEquals(AdfFieldType.INTEGER, srv.getFieldDefs(p).get(0)[0].getFieldType());
	}

	@Test
	public void dataAndTypesPerPdxType() throws Exception {
		final String p = create("/data/types", false, false, false);
		adf.onPath(p).put("k1", "{\"a\":1}");
		adf.onPath(p).put("k2", "{\"a\":2}");
		// k1 and k2 share the type {a}; k3 adds c, a second type.
		adf.onPath(p).put("k3", "{\"a\":3,\"c\":true}");
		RegionPdxTypeRemoteService types = IBiz.remote(RegionPdxTypeRemoteService.class).onServer(pool);
		assertNotNull(await(() -> {
			List<RegionPdxTypeValue> l = types.getAllPdxTypeByRegion(p);
			return l.size() == 2 ? l : null;
		}));
		assertEquals(2, IBiz.remote(PdxTypeTool.class).onServer(pool).getPdxTypesForRegion(p).size());

		Map<Integer, Long> counts = new HashMap<Integer, Long>();
		// Counts are keyed by field count since type ids are not known ahead: {a} plus five is 6
		// with two entries, {a,c} plus five is 7 with one.
		IBiz.remote(PdxTypeTool.class).onServer(pool).getDataCountOfPdxTypeForRegion(p)
				.forEach((t, n) -> counts.put(t.getFieldNames().size(), n));
		// {a} and {a,c}, each with the five fields the grid adds
		assertEquals(Long.valueOf(2), counts.get(6));
		assertEquals(Long.valueOf(1), counts.get(7));

		// the data of one type removed, its record with it
		Integer typeOfOne = null;
		for (PdxType t : IBiz.remote(PdxTypeTool.class).onServer(pool).getPdxTypesForRegion(p)) {
			// Seven fields marks {a,c}, the type of k3 alone.
			if (t.getFieldNames().size() == 7) {
				typeOfOne = t.getTypeId();
			}
		}
		// One entry removed, and the type records fall from 2 to 1.
		assertEquals(Integer.valueOf(1),
				IBiz.remote(PdxTypeTool.class).onServer(pool).removeAllRegionDataOfPdxTypeId(p, typeOfOne));
		assertNull(adf.onPath(p).get("k3"));
		assertEquals(1, types.getAllPdxTypeByRegion(p).size());
		// rebuilt from the data
		assertEquals(Arrays.asList("success"), types.removeAllRegionPdxType(p));
		assertEquals(0, types.getAllPdxTypeByRegion(p).size());
		// Only {a} entries remain, so the rebuild from the data gives one type record.
		assertEquals(Arrays.asList("success"), types.rebuildRegionPdxType(p));
		assertEquals(1, types.getAllPdxTypeByRegion(p).size());
	}

	@Test
	public void logicKeys() throws Exception {
		final String p = create("/data/logickey", false, true, true);
		// The business key is JSON; each proxy below is bound to the path and this key.
		final String key = "{\"id\":\"7\"}";
		LogicKeyService lk = IBiz.remote(LogicKeyService.class).onRegion(p, key);
		lk.put(p, key, PdxUtils.fromJson("{\"id\":\"7\",\"n\":1}"), null);
		PdxInstance v = (PdxInstance) await(() -> IBiz.remote(LogicKeyService.class).onRegion(p, key).get(p, key));
		assertEquals("1", field(v, "n"));
		// the same business key again: the entry found by it is updated
		IBiz.remote(LogicKeyService.class).onRegion(p, key).put(p, key, PdxUtils.fromJson("{\"id\":\"7\",\"n\":2}"), null);
		v = (PdxInstance) IBiz.remote(LogicKeyService.class).onRegion(p, key).get(p, key);
		assertEquals("2", field(v, "n"));
		// An OQL query over the whole path finds one row after two puts with the same key.
		assertEquals(1, adf.onPath(p).queryOql("select * from " + p).size());
		// a business key never written
		String other = "{\"id\":\"8\"}";
		assertNull(IBiz.remote(LogicKeyService.class).onRegion(p, other).get(p, other));
	}

	@Test
	public void regionOperations() throws Exception {
		// Lucene is on for the name:bob query below.
		final String p = create("/data/ops", false, true, false);
		RegionOpService ops = IBiz.remote(RegionOpService.class).onServer(pool);
		ops.put(p, "k1", PdxUtils.fromJson("{\"name\":\"ann\"}"));
		Map<String, Object> more = new HashMap<String, Object>();
		more.put("k2", PdxUtils.fromJson("{\"name\":\"bob\"}"));
		// putAll takes a key set, here a copy of the map's keys, with the map.
		IBiz.remote(RegionOpService.class).onServer(pool).putAll(p, new HashSet<String>(more.keySet()), more);
		assertTrue(IBiz.remote(RegionOpService.class).onServer(pool).get(p, String.class, "k1").contains("\"ann\""));
		assertEquals(2, IBiz.remote(RegionOpService.class).onServer(pool).getAll(p, String.class).size());
		// k1 put again: its insert time stays, its update time moves on
		Map<?, ?> first = IBiz.remote(RegionOpService.class).onServer(pool).get(p, Map.class, "k1");
		// The 10 ms pause lets the second put's update time be strictly greater.
		Thread.sleep(10);
		IBiz.remote(RegionOpService.class).onServer(pool).put(p, "k1", PdxUtils.fromJson("{\"name\":\"ann\",\"v\":2}"));
		Map<?, ?> again = IBiz.remote(RegionOpService.class).onServer(pool).get(p, Map.class, "k1");
		assertEquals(again.toString(), first.get(ReservedFields.INSERT_TIME.fieldName()),
				again.get(ReservedFields.INSERT_TIME.fieldName()));
		assertTrue(again.toString(), ((Number) again.get(ReservedFields.UPDATE_TIME.fieldName())).longValue()
				> ((Number) first.get(ReservedFields.UPDATE_TIME.fieldName())).longValue());
		// until the index holds the row: before, the server's null answer reaches the client as [null]
		List<String> found = await(() -> {
			List<String> l = IBiz.remote(RegionOpService.class).onServer(pool).queryForList(p, String.class, "name:bob");
			return l != null && l.get(0) != null ? l : null;
		});
		assertEquals(1, found.size());
		assertTrue(found.get(0), found.get(0).contains("\"bob\""));
		IBiz.remote(RegionOpService.class).onServer(pool).remove(p, "k1");
		assertNull(IBiz.remote(RegionOpService.class).onServer(pool).get(p, String.class, "k1"));
	}

	@Test
	public void perfStatsOfTheAsyncFilters() throws Exception {
		final String p = create("/data/perf", false, false, false);
		adf.onPath(p).put("k1", "{\"a\":1}");
		// Polled until the server's stats hold an entry for VerHistManager process, which the put
		// above leads to.
		OperationStatItem item = await(() -> {
			for (OperationStatItem i : IBiz.remote(ViewSimpleTestRemote.class).onServer(pool).getPerfStats()) {
				if ("VerHistManager".equals(i.getCategory()) && "process".equals(i.getOperation())) {
					return i;
				}
			}
			return null;
		});
		// A count above zero, and the longest single time cannot exceed the total.
		assertTrue(item.toString(), item.getCount() > 0);
		assertTrue(item.toString(), item.getMaxTime() <= item.getTotalTime());
	}
}
