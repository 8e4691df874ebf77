package com.draledor.adf.springxd.commonDataExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.commands.TestGrid;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.support.management.IUserRegionService;
import com.draledor.adf.grid.support.management.PathRequest;
import com.draledor.adf.springxd.XdContainer;
import com.obbenix.gemfire.cache.client.Pool;

/**
 * The commonDataExport job as the Spring XD container runs it: config/commonDataExport.xml with the
 * options of exportMetadata as properties, its job started with a JobLauncher, reading a path of a
 * grid started with TestGrid through the remote service adf.data.ingestion.region.out.rs.
 */
public class CommonDataExportTest {

	static TestGrid grid;
	static ADFService adf;
	static XdContainer container;
	static File out;

	@BeforeClass
	public static void startGrid() throws Exception {
		grid = new TestGrid().startGrid();
		adf = grid.connect();
		Pool pool = grid.createDisk("exportd");
		IUserRegionService srv = IBiz.lookup(IUserRegionService.class);
		assertTrue(srv.createPath(pool, new PathRequest("/xd/export", "exportd")).isSuccess());
		GridUtils.addLocalPath("adf-grid", "/xd/export");
		adf.onPath("/xd/export").put("k1", "{\"id\":\"1\",\"name\":\"a\"}");
		adf.onPath("/xd/export").put("k2", "{\"id\":\"2\",\"name\":\"b\"}");

		container = new XdContainer();
		out = Files.createTempDirectory("xd-export").toFile();
	}

	@AfterClass
	public static void stopGrid() {
		if (container != null) {
			container.close();
		}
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

	@Test
	public void exportsAPathWithHeaderAndFooter() throws Exception {
		JobExecution run = container.run("commonDataExport", options("/xd/export", "all"));
		assertEquals(BatchStatus.COMPLETED, run.getStatus());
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
		assertEquals(BatchStatus.COMPLETED, container.run("commonDataExport", o).getStatus());
		assertEquals(4, FileUtils.readLines(new File(out, "delta.txt"), "UTF-8").size());
		// now: no row was written since
		o.setProperty("fileName", "none");
		o.setProperty("deltaTime", "");
		assertEquals(BatchStatus.COMPLETED, container.run("commonDataExport", o).getStatus());
		List<String> lines = FileUtils.readLines(new File(out, "none.txt"), "UTF-8");
		assertEquals(lines.toString(), 1, lines.size());
		assertTrue(lines.get(0).endsWith(",0,1"));
	}

	@Test
	public void exportOfAMissingPathWritesNoRows() throws Exception {
		assertEquals(BatchStatus.COMPLETED, container.run("commonDataExport", options("/xd/missing", "missing")).getStatus());
		List<String> lines = FileUtils.readLines(new File(out, "missing.txt"), "UTF-8");
		assertEquals(lines.toString(), 1, lines.size());
	}
}
