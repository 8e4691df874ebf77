package com.draledor.adf.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.gemfire.function.execution.SumResultCollector;

import com.draledor.adf.commands.DataStore;
import com.draledor.adf.commands.TestGrid;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;
import com.draledor.adf.connector.adf.client.IAdfDataStreamService;
import com.draledor.adf.connector.adf.function.AdfDataStreamService;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.data.PdxTypeTool;
import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.support.context.ADFMetaService;
import com.draledor.adf.grid.support.management.DiskRequest;
import com.draledor.adf.grid.support.management.IUserRegionService;
import com.draledor.adf.grid.support.management.PathRequest;
import com.draledor.adf.grid.support.remoteservice.ListRegionService;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.management.internal.cli.Launcher;

/**
 * Remote services of a grid with two data servers, called from a client through IBiz, the data
 * calls of ADFService, and the remote service commands of gfsh.
 */
public class RemoteServiceTest {

	static final String PART = "/rs/part";
	static final String DATA = "/rs/data";
	static final int ENTRIES = 40;

	static TestGrid grid;
	static Process second;
	static ADFService adf;
	static Pool pool;

	@BeforeClass
	public static void startGrid() throws Exception {
		grid = new TestGrid().startGrid();
		second = startDataStore("datastore2");
		adf = grid.connect();
		pool = GridUtils.getGemFirePool("adf-grid");

		IUserRegionService paths = IBiz.lookup(IUserRegionService.class);
		DiskRequest disk = new DiskRequest();
		disk.setName("rsd");
		assertTrue(paths.createDisk(pool, disk).isSuccess());
		assertTrue(paths.createPath(pool, new PathRequest(PART, "rsd")).isSuccess());
		assertTrue(paths.createPath(pool, new PathRequest(DATA, "rsd")).isSuccess());
		GridUtils.addLocalPath("adf-grid", PART);
		GridUtils.addLocalPath("adf-grid", DATA);
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < ENTRIES; i++) {
			values.put("k" + i, "{\"id\":" + i + "}");
		}
		adf.onPath(PART).putAll(values);
	}

	/**
	 * A second data server of the test grid, started in a directory of its own under the grid's
	 * home (a member keeps its default disk store in the directory it starts in); its output goes
	 * to <home>/<name>.out.
	 */
	static Process startDataStore(String name) throws Exception {
		File dir = new File(grid.home, name);
		dir.mkdirs();
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("--add-opens");
		cmd.add("java.base/java.lang=ALL-UNNAMED");
		cmd.add("--add-opens");
		cmd.add("java.base/java.nio=ALL-UNNAMED");
		cmd.add("--add-exports");
		cmd.add("java.naming/com.sun.jndi.ldap=ALL-UNNAMED");
		cmd.add("-cp");
		cmd.add(grid.home.getPath() + File.pathSeparator + cp);
		cmd.add(DataStore.class.getName());
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(grid.home, name + ".out")).start();
		try {
			grid.waitFor(name, "DataStore started with name");
		} catch (IllegalStateException e) {
			p.destroyForcibly();
			throw e;
		}
		return p;
	}

	@AfterClass
	public static void stopGrid() throws Exception {
		if (second != null) {
			second.destroy();
			if (!second.waitFor(20, TimeUnit.SECONDS)) {
				second.destroyForcibly();
			}
		}
		if (grid != null) {
			grid.close();
		}
	}

	/** The region definitions as they print ("RegionDefine_v3 [fullPath=/p, ..."). */
	private static Set<String> paths(List<RegionDefine_v3> defs) {
		Set<String> paths = new HashSet<String>();
		for (RegionDefine_v3 d : defs) {
			paths.add(d.toString());
		}
		return paths;
	}

	@Test
	public void remoteOnServerAndOnServers() {
		List<RegionDefine_v3> one = IBiz.remote(ListRegionService.class).onServer(pool).listNormalRegions();
		assertTrue(paths(one).toString(), paths(one).toString().contains("fullPath=" + PART + ","));
		// the list collector joins the lists of both data servers
		List<RegionDefine_v3> all = IBiz.remote(ListRegionService.class).onServers(pool).listNormalRegions();
		assertEquals(2 * one.size(), all.size());
		assertEquals(paths(one), paths(all));
	}

	@Test
	public void remoteOnRegionWithFilterKeys() {
		// count gives the entries a data server holds as primary; the sum collector adds them up
		Set<String> keys = new HashSet<String>();
		for (int i = 0; i < ENTRIES; i++) {
			keys.add("k" + i);
		}
		assertEquals(ENTRIES, IBiz.remote(AdfDataStreamService.class).withResultCollector(new SumResultCollector())
				.onRegion(PART, keys).count(PART));
		// one key runs the call on the one data server holding it
		int one = IBiz.remote(AdfDataStreamService.class).withResultCollector(new SumResultCollector())
				.onRegion(PART, "k0").count(PART);
		assertTrue(String.valueOf(one), one > 0 && one < ENTRIES);
	}

	@Test
	public void lookupRunsWhereRemoteMethodSays() {
		// ON_REGION with the SUM collector of @RemoteMethod, the path from @Path
		assertEquals(ENTRIES, IBiz.lookup(IAdfDataStreamService.class).count(PART));
		// ON_SERVERS, a Set return type: the set collector joins both servers' sets
		Set<String> columns = IBiz.lookup(ADFMetaService.class).getVersionColumns(PART);
		assertNotNull(columns);
		assertTrue(columns.toString(), columns.contains("id"));
	}

	@Test
	public void lookupOnAClientNeedsAPathOrAPool() {
		// listNormalRegions names no path; a client cannot tell which grid to call
		try {
			IBiz.lookup(ListRegionService.class).listNormalRegions();
			fail("ran without a path or a pool");
		} catch (ADFException e) {
			assertTrue(e.getMessage(),
					e.getMessage().contains("No path/No pool specified for service:" + ListRegionService.ID));
		}
	}

	@Test
	public void collectorsOfReturnTypes() {
		// IRemoteResults
		IRemoteResults<String> changed = IBiz.remote(ADFMetaService.class).onServers(pool).changeLogLevel("INFO");
		assertEquals("Log changed to INFO", changed.toString());
		// Map, counted by the data server through its own onRegion call
		Map<?, Long> counts = IBiz.remote(PdxTypeTool.class).onServer(pool).getDataCountOfPdxTypeForRegion(PART);
		long n = 0;
		for (Long c : counts.values()) {
			n += c;
		}
		assertEquals(ENTRIES, n);
	}

	/** A JSON text without its blanks. */
	private static String plain(String json) {
		return json == null ? null : json.replaceAll("\\s", "");
	}

	@Test
	public void adfServiceOnPath() {
		ADFService data = adf.onPath(DATA);
		data.put("a", "{\"name\":\"a\",\"n\":1}");
		Map<String, Object> more = new HashMap<String, Object>();
		more.put("b", "{\"name\":\"b\",\"n\":2}");
		more.put("c", "{\"name\":\"c\",\"n\":3}");
		data.putAll(more);
		assertTrue(data.get("a"), plain(data.get("a")).contains("\"name\":\"a\",\"n\":1"));
		assertTrue(data.get("c"), plain(data.get("c")).contains("\"name\":\"c\",\"n\":3"));

		List<Object> found = data.queryOql("select n from " + DATA + " where n > 1");
		assertEquals(found.toString(), 2, found.size());

		assertTrue(data.remove("a"));
		assertFalse(data.remove("a"));
		assertNull(data.get("a"));
		data.removeAll();
		assertNull(data.get("b"));
		assertEquals(0, data.queryOql("select * from " + DATA).size());
	}

	@Test
	public void gfshRemoteServiceCommands() throws Exception {
		String count = "execute remoteservice --id=" + IAdfDataStreamService.ID + " --method=count --path=" + PART
				+ " --argumentsTypes=java.lang.String --argumentsValues=" + PART + " --invokeType=ON_REGION"
				+ " --resultCollector=" + SumResultCollector.class.getName();
		String out = grid.run("gfsh", Launcher.class.getName(), "-e",
				"connect --jmx-manager=127.0.0.1[" + grid.jmxPort + "]", "-e", "list remoteservices", "-e",
				"list remoteservice methods --id=" + ListRegionService.ID, "-e",
				"execute remoteservice --id=" + ListRegionService.ID + " --method=listNormalRegions", "-e", count, "-e",
				"execute remoteservice --id=_GRID_SERV_ --method=getServerCount --invokeType=ON_SERVERS");
		String[] steps = out.split("Executing - ");
		assertEquals(out, 7, steps.length);
		// every data server's services
		assertTrue(steps[2], steps[2].contains("datastore-node0"));
		assertTrue(steps[2], steps[2].contains("datastore-node1"));
		assertTrue(steps[2], steps[2].contains(ListRegionService.class.getName()));
		assertTrue(steps[3], steps[3].contains("listNormalRegions"));
		assertTrue(steps[3], steps[3].contains("listHostRegions"));
		// gfsh cuts long values at its width (100 columns)
		assertTrue(steps[4], steps[4].contains("[RegionDefine_v3 [fullPath=/rs/"));
		assertTrue(steps[5], steps[5].matches("(?s).*\\| " + ENTRIES + "\\s.*"));
		// every data server counts the data servers
		assertEquals(steps[6], 2, steps[6].split("\\| 2\\s").length - 1);
	}

	/** A service id that no data server knows. */
	@RemoteServiceApi("no.such.service")
	public interface NoSuchService {
		@RemoteMethod
		String hello(String name);
	}

	@Test
	public void unknownServiceId() {
		try {
			IBiz.remote(NoSuchService.class).onServer(pool).hello("x");
			fail("an unknown service ran");
		} catch (ADFException e) {
			assertTrue(e.toString(), String.valueOf(e.getMessage()).contains("Remote service not found:no.such.service"));
		}
		// through the grid service, a caller other than gfsh gets no result
		assertNull(IBiz.executeRemoteService("no.such.service", "hello", null, pool, null, null, null, null));
	}
}
