/*
 * Starts one master grid through TestGrid for the whole class and connects this JVM to it as a
 * client. The tests then check connections, path creation and cleaning by the command mains,
 * partitioned and replicated paths through IUserRegionService, and a second grid joining the
 * master. All tests share the grid, the client and the master's registry, so each uses its own
 * path names. Mains run in child JVMs and are judged by their printed output, while work the
 * servers finish later is polled for with short sleeps.
 */
package com.draledor.adf.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.grid.connect.domain.GridInfoAndStatus;
import com.draledor.adf.grid.connect.domain.GridStatus;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.master.IHostAuthenticateRemoteService;
import com.draledor.adf.grid.master.domain.RegionPath;
import com.draledor.adf.grid.master.function.HostGridRemoteService;
import com.draledor.adf.grid.support.domain.RemoteResult;
import com.draledor.adf.grid.support.management.DiskRequest;
import com.draledor.adf.grid.support.management.IUserRegionService;
import com.draledor.adf.grid.support.management.PathRequest;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.client.Pool;

/**
 * The master grid started from Locator and DataStore, a client connected the way
 * CurationLauncher.connect() does, paths, and a second grid registering with the master.
 */
public class GridTest {

	/**
	 * Started once in startGrid and closed in stopGrid, after every test has run.
	 */
	static TestGrid grid;
	static TestGrid second;
	static ADFService adf;

	@BeforeClass
	public static void startGrid() throws Exception {
		grid = new TestGrid().startGrid();
		adf = grid.connect();
	}

	@AfterClass
	public static void stopGrid() {
		// A field stays null when its grid was never assigned, for instance when startup threw or
		// the second-grid test did not run; the second grid is closed before its master.
		if (second != null) {
			second.close();
		}
		if (grid != null) {
			grid.close();
		}
	}

	@Test
	public void clientConnectsByNamingServerAndByLocators() {
		assertTrue(GridUtils.isGridConnect("adf-grid"));
		com.draledor.adf.grid.connector2.GridConnection byLocators = GridUtils.createGridConnection("byLocators",
				grid.locators());
		byLocators.connect();
		assertTrue(byLocators.isConnected());
	}

	@Test
	public void pathsFromTheMains() throws Exception {
		// CreatePaths runs in a child JVM, so its result is checked in its printed output, one
		// line per path of the comma-separated list.
		String out = grid.run("create", "com.draledor.adf.CreatePaths", "-gridId", "adf-grid", "-paths", "/main/a,/main/b",
				"-dname", "maind");
		assertTrue(out, out.contains("Path:/main/a disk:maind created:true"));
		assertTrue(out, out.contains("Path:/main/b disk:maind created:true"));
		GridUtils.addLocalPath("adf-grid", "/main/a");
		adf.onPath("/main/a").put("k1", "{\"v\":1}");
		// keySetOnServer asks the servers, so a count of 1 shows the put reached the grid rather
		// than a local cache.
		assertEquals(1, RegionHelper.getRegion("/main/a").keySetOnServer().size());

		out = grid.run("clean", "com.draledor.adf.CleanPaths", "-gridId", "adf-grid", "-paths", "/main/a");
		// After CleanPaths the path is still found, but its server key count drops from 1 to 0.
		assertEquals(0, RegionHelper.getRegion("/main/a").keySetOnServer().size());
	}

	@Test
	public void partitionedAndReplicatedPaths() throws Exception {
		IUserRegionService srv = IBiz.lookup(IUserRegionService.class);
		Pool pool = GridUtils.getGemFirePool("adf-grid");
		DiskRequest disk = new DiskRequest();
		disk.setName("pathsd");
		assertTrue(srv.createDisk(pool, disk).isSuccess());

		PathRequest part = new PathRequest("/paths/part", "pathsd");
		PathRequest repl = new PathRequest("/paths/repl", "pathsd");
		// A request left alone gives a persistent partition, so only the replicated one sets
		// partition to false.
		repl.setPartition(false);
		assertTrue(srv.createPath(pool, part).isSuccess());
		assertTrue(srv.createPath(pool, repl).isSuccess());

		ListRegions list = new ListRegions();
		assertEquals(DataPolicy.PERSISTENT_PARTITION.toString(), list.policy("/paths/part"));
		assertEquals(DataPolicy.PERSISTENT_REPLICATE.toString(), list.policy("/paths/repl"));

		GridUtils.addLocalPath("adf-grid", "/paths/repl");
		adf.onPath("/paths/repl").put("k", "{\"v\":2}");
		assertNotNull(adf.onPath("/paths/repl").get("k"));

		RemoteResult destroyed = srv.destroyPath(pool, "/paths/repl", true);
		assertTrue(destroyed.toString(), destroyed.isSuccess());
		destroyed = srv.destroyPath(pool, "/paths/part", true);
		assertTrue(destroyed.toString(), destroyed.isSuccess());

		PathRequest bad = new PathRequest("/", "pathsd");
		assertFalse(srv.createPath(pool, bad).isSuccess());
	}

	@Test
	public void secondGridRegistersWithTheMaster() throws Exception {
		// Given the master, the second grid takes the master's locator as naming server, is not a
		// master itself and uses distributed system id 2.
		second = new TestGrid("grid2", grid).startGrid();
		// Called on the master's pool, so the listing is the master's registry of grids.
		HostGridRemoteService host = IBiz.remote(HostGridRemoteService.class).onServer(GridUtils.getGemFirePool("adf-grid"));
		List<String> names = new ArrayList<>();
		// each grid's locator reports its status every 2 seconds (grid.status.thread.interval)
		for (int i = 0; i < 60 && !(names.contains("adf-grid:clusterReady") && names.contains("grid2:clusterReady")); i++) {
			Thread.sleep(500);
			// Cleared each pass so only the latest listing counts; after 60 passes 500 ms apart,
			// about 30 s, the assertions report what was last seen.
			names.clear();
			for (GridInfoAndStatus g : host.listGridAndStatus("_default")) {
				// Entries read gridName:status, for example grid2:clusterReady.
				names.add(g.getInfo().getGridName() + ":" + g.getStatus());
			}
		}
		assertTrue(names.toString(), names.contains("adf-grid:" + GridStatus.clusterReady));
		assertTrue(names.toString(), names.contains("grid2:" + GridStatus.clusterReady));

		// a path created on the second grid is found through the master; the master's client writes
		// rows of several new shapes to both grids (each grid its own distributed-system-id)
		String out = second.run("create2", "com.draledor.adf.CreatePaths", "-gridId", "grid2", "-paths", "/g2/rows", "-dname", "g2d");
		assertTrue(out, out.contains("created:true"));
		grid.run("create1", "com.draledor.adf.CreatePaths", "-gridId", "adf-grid", "-paths", "/g1/rows", "-dname", "g1d");
		// Found through the master though created on grid2, so the registration reached the
		// master.
		assertEquals("grid2", gridOfPath("/g2/rows"));
		adf.onPath("/g2/rows").put("a", "{\"city\":\"c1\",\"n\":1}");
		adf.onPath("/g1/rows").put("b", "{\"x\":2}");
		adf.onPath("/g2/rows").put("c", "{\"y\":3}");
		adf.onPath("/g1/rows").put("d", "{\"code\":\"k4\",\"kind\":\"a\"}");
		assertTrue(adf.onPath("/g2/rows").get("a").contains("c1"));
		assertTrue(adf.onPath("/g1/rows").get("d").contains("k4"));
	}

	@Test
	public void pathCreatedAfterRegistrationIsKnownToTheMaster() throws Exception {
		grid.run("later", "com.draledor.adf.CreatePaths", "-gridId", "adf-grid", "-paths", "/later/p", "-dname", "laterd");
		assertEquals("adf-grid", gridOfPath("/later/p"));
	}

	/** The grid that the master's registry names for a path, waiting for the registration queue. */
	static String gridOfPath(String path) throws InterruptedException {
		// The wrapped path is asked of the master's IHostAuthenticateRemoteService, and a null
		// answer is treated as not yet registered.
		RegionPath rp = new RegionPath();
		rp.setRegionPath(path);
		String gridId = null;
		for (int i = 0; i < 60 && gridId == null; i++) {
			// Sleeps before each ask, at most 60 times, about 30 s, and returns null if the path
			// never shows, which the callers' assertEquals then reports.
			Thread.sleep(500);
			gridId = IBiz.remote(IHostAuthenticateRemoteService.class).onServer(GridUtils.getGemFirePool("adf-grid"))
					.getGridIdByRegionPath(rp);
		}
		return gridId;
	}

	/** The data policy of each path, as the grid's JMX manager (the locator) reports it. */
	static class ListRegions {
		String policy(String path) throws Exception {
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + grid.jmxPort + "/jmxrmi");
			try (JMXConnector c = JMXConnectorFactory.connect(url)) {
				MBeanServerConnection mbs = c.getMBeanServerConnection();
				ObjectName name = new ObjectName("GemFire:service=Region,name=" + path + ",type=Distributed");
				// Waits up to 100 times 200 ms, about 20 s, for the path's Distributed region
				// MBean; getAttribute throws if it never registers.
				for (int i = 0; i < 100 && !mbs.isRegistered(name); i++) {
					Thread.sleep(200);
				}
				return (String) mbs.getAttribute(name, "RegionType");
			}
		}
	}
}
