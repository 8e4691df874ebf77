package com.draledor.adf.springxd.commonDataExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.commands.TestGrid;
import com.draledor.adf.springxd.XdContainer;

/**
 * The commonDataExport job as the Spring XD container runs it: config/commonDataExport.xml with the
 * options of exportMetadata as properties, its job started with a JobLauncher in a container JVM of
 * its own (the stand-in XdContainer), reading a path of a grid started with TestGrid, created with
 * CreatePaths, through the remote service adf.data.ingestion.region.out.rs.
 */
public class CommonDataExportTest {

	static TestGrid grid;
	static ADFService adf;
	static File out;

	@BeforeClass
	public static void startGrid() throws Exception {
		grid = new TestGrid().startGrid();
		String created = grid.run("create", "com.draledor.adf.CreatePaths", "-gridId", "adf-grid", "-paths", "/xd/export", "-dname", "exportd");
		assertTrue(created, created.contains("created:true"));
		// the rows, put by a client
		adf = grid.connect();
		adf.onPath("/xd/export").put("k1", "{\"id\":\"1\",\"name\":\"a\"}");
		adf.onPath("/xd/export").put("k2", "{\"id\":\"2\",\"name\":\"b\"}");
		out = Files.createTempDirectory("xd-export").toFile();
	}

	@AfterClass
	public static void stopGrid() {
		if (grid != null) {
			grid.close();
		}
	}

	static Properties options(String path, String fileName) {
		Properties o = new Properties();
		o.setProperty("namingServer", grid.locators());
		o.setProperty("grid", "adf-grid");
		o.setProperty("regionName", path);
		o.setProperty("filePath", out.getPath());
		o.setProperty("fileName", fileName);
		o.setProperty("fileNameDateFormat", "");
		o.setProperty("sequenceColumns", "id,name");
		o.setProperty("delimiter", "|");
		o.setProperty("customizeHeader", "");
		o.setProperty("customizeFooter", "otcProductInterfaceFooter");
		o.setProperty("gridUserName", "xd");
		o.setProperty("gridPassword", "xdpw");
		o.setProperty("maxReadWaitTime", "500");
		return o;
	}

	/**
	 * Runs the module's job in a container JVM of its own, its LDAP directory on a free port
	 * (ldap.properties in the grid's directory, first on the container's classpath); answers its output.
	 */
	public static String runJob(TestGrid grid, String module, Properties options) throws Exception {
		Properties ldap = new Properties();
		try (InputStream in = CommonDataExportTest.class.getResourceAsStream("/ldap.properties")) {
			ldap.load(in);
		}
		ldap.setProperty("ldap.url", "ldap://127.0.0.1:" + TestGrid.freePort());
		try (OutputStream out = new FileOutputStream(new File(grid.home, "ldap.properties"))) {
			ldap.store(out, "the XD container's LDAP directory");
		}
		List<String> args = new ArrayList<>();
		args.add(module);
		options.forEach((k, v) -> args.add("--" + k + "=" + v));
		return grid.run(module, XdContainer.class.getName(), args.toArray(new String[0]));
	}

	@Test
	public void exportsAPathWithHeaderAndFooter() throws Exception {
		String run = runJob(grid, "commonDataExport", options("/xd/export", "all"));
		assertTrue(run, run.contains("status=COMPLETED") && run.contains("readCount=2"));
		List<String> lines = FileUtils.readLines(new File(out, "all.txt"), "UTF-8");
		assertEquals(lines.toString(), "id|name", lines.get(0));
		assertEquals(lines.toString(), Arrays.asList("1|a", "2|b"), lines.subList(1, 3).stream().sorted().collect(java.util.stream.Collectors.toList()));
		assertTrue(lines.toString(), lines.get(3).startsWith("TRLR,") && lines.get(3).endsWith(",2,1"));
	}

	@Test
	public void deltaExportTakesRowsChangedSinceTheDeltaTime() throws Exception {
		Properties o = options("/xd/export", "delta");
		o.setProperty("delta", "true");
		// one day ago: both rows were written since
		o.setProperty("deltaTime", "????/??/-1/??/??/??/???");
		assertTrue(runJob(grid, "commonDataExport", o).contains("status=COMPLETED"));
		assertEquals(4, FileUtils.readLines(new File(out, "delta.txt"), "UTF-8").size());
		// now: no row was written since
		o.setProperty("fileName", "none");
		o.setProperty("deltaTime", "");
		assertTrue(runJob(grid, "commonDataExport", o).contains("status=COMPLETED"));
		List<String> lines = FileUtils.readLines(new File(out, "none.txt"), "UTF-8");
		assertEquals(lines.toString(), 1, lines.size());
		assertTrue(lines.get(0).endsWith(",0,1"));
	}

	@Test
	public void exportWithAWrongGridPasswordFailsTheJob() throws Exception {
		Properties o = options("/xd/export", "denied");
		o.setProperty("gridPassword", "wrong");
		String run = runJob(grid, "commonDataExport", o);
		assertTrue(run, run.contains("status=FAILED") && run.contains("AuthException"));
	}

	@Test
	public void exportOfAMissingPathWritesNoRows() throws Exception {
		assertTrue(runJob(grid, "commonDataExport", options("/xd/missing", "missing")).contains("status=COMPLETED"));
		List<String> lines = FileUtils.readLines(new File(out, "missing.txt"), "UTF-8");
		assertEquals(lines.toString(), 1, lines.size());
	}
}
