package com.draledor.adf.springxd.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.commands.TestGrid;
import com.draledor.adf.springxd.commonDataExport.CommonDataExportTest;
import org.json.JSONObject;

/**
 * The job module "implajdbcadf" as the Spring XD container runs it: config/implajdbcadf.xml with
 * the options of ImpalaJdbcAdfOptionsMetadata and its mixins as properties, its job started with a
 * JobLauncher in a container JVM of its own (the stand-in XdContainer), reading a table of an H2
 * server and loading it into a path of a grid started with TestGrid, created with CreatePaths.
 */
public class DataLoadJobTest {

	static TestGrid grid;
	static ADFService adf;
	static Server h2;
	static String jdbcUrl;
	static File reports;

	@BeforeClass
	public static void startGrid() throws Exception {
		grid = new TestGrid().startGrid();
		String created = grid.run("create", "com.draledor.adf.CreatePaths", "-gridId", "adf-grid", "-paths", "/xd/load,/xd/sample,/xd/uuid", "-dname", "loadd");
		assertTrue(created, created.contains("created:true"));

		// the database read: an H2 server on loopback. The reader's driver manager appends Impala's
		// settings (AuthMech, SSLKeyStore, SSLKeyStorePwd, UID, PWD) to the URL: H2 ignores them with
		// IGNORE_UNKNOWN_SETTINGS and takes its user from USER.
		h2 = Server.createTcpServer("-tcpPort", String.valueOf(TestGrid.freePort()), "-ifNotExists").start();
		jdbcUrl = "jdbc:h2:tcp://127.0.0.1:" + h2.getPort() + "/mem:adf;DB_CLOSE_DELAY=-1;USER=sa;IGNORE_UNKNOWN_SETTINGS=TRUE";
		sql("create table ITEMS(ID varchar(10) primary key, NAME varchar(20), PRICE decimal(10,2))",
				"insert into ITEMS values('1','apple',1.50),('2','pear',null),('3','plum',3.00)");
		reports = Files.createTempDirectory("xd-load").toFile();
		// the path's rows are read by a client
		adf = grid.connect();
	}

	@AfterClass
	public static void stopGrid() {
		if (h2 != null) {
			h2.stop();
		}
		if (grid != null) {
			grid.close();
		}
	}

	static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(jdbcUrl); Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	static Properties options(String sql) {
		Properties o = new Properties();
		o.setProperty("driverClassName", "org.h2.Driver");
		o.setProperty("jdbcUrl", jdbcUrl);
		o.setProperty("jdbcUserName", "sa");
		o.setProperty("jdbcUserPassword", "");
		o.setProperty("sql", sql);
		o.setProperty("namingServer", grid.locators());
		o.setProperty("locators", grid.locators());
		o.setProperty("grid", "adf-grid");
		o.setProperty("path", "/xd/load");
		o.setProperty("username", "xd");
		o.setProperty("password", "xdpw");
		o.setProperty("keys", "ID");
		o.setProperty("reportFlg", "true");
		o.setProperty("reportLocation", reports.getPath());
		return o;
	}

	/** The row of the path under the key the writer gives it: the JSON of its key columns. */
	static String row(String id) {
		return adf.onPath("/xd/load").get("{\"ID\":\"" + id + "\"}");
	}

	static String field(String id, String name) throws Exception {
		return new JSONObject(row(id)).getString(name);
	}

	@Test
	public void loadsATableIntoAPathAndCleaningReplacesItsRows() throws Exception {
		String run = CommonDataExportTest.runJob(grid, "implajdbcadf", options("select ID, NAME, PRICE from ITEMS"));
		assertTrue(run, run.contains("status=COMPLETED"));
		assertEquals(3, adf.onPath("/xd/load").queryOql("select * from /xd/load").size());
		assertEquals("apple", field("1", "NAME"));
		assertEquals("1.50", field("1", "PRICE"));
		assertEquals("", field("2", "PRICE"));
		// the report: 3 rows read, 3 in the path, the rows kept equal to the path's
		try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(new File(reports, "job-report-xd-load.xlsx").toPath()))) {
			XSSFRow row = book.getSheet("Report").getRow(1);
			assertEquals("/xd/load", row.getCell(0).getStringCellValue());
			assertEquals("0", row.getCell(4).getStringCellValue());
			assertEquals("3", row.getCell(6).getStringCellValue());
			assertEquals("3", row.getCell(7).getStringCellValue());
			assertEquals("Y", row.getCell(8).getStringCellValue());
			assertEquals("Y", row.getCell(11).getStringCellValue());
		}
		assertFalse(new File(reports, "error.txt").exists());

		// the table changes; a second run with cleaning leaves only its rows in the path
		sql("delete from ITEMS where ID='3'", "update ITEMS set NAME='apple2' where ID='1'");
		Properties o = options("select ID, NAME, PRICE from ITEMS");
		o.setProperty("cleanData", "true");
		run = CommonDataExportTest.runJob(grid, "implajdbcadf", o);
		assertTrue(run, run.contains("status=COMPLETED"));
		assertEquals(2, adf.onPath("/xd/load").queryOql("select * from /xd/load").size());
		assertEquals("apple2", field("1", "NAME"));
		assertEquals(null, row("3"));
		try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(new File(reports, "job-report-xd-load.xlsx").toPath()))) {
			XSSFRow row = book.getSheet("Report").getRow(1);
			assertEquals("0", row.getCell(4).getStringCellValue());
			assertEquals("2", row.getCell(6).getStringCellValue());
			assertEquals("Y", row.getCell(8).getStringCellValue());
		}
	}

	@Test
	public void aSampleLargerThanTheRowsReadChecksThemAll() throws Exception {
		// one row read: the write listener records it checkDataSize (10) times
		Properties o = options("select ID, NAME, PRICE from ITEMS where ID='1'");
		o.setProperty("path", "/xd/sample");
		o.setProperty("randomSize", "2");
		// runJob waits at most 120 s for the job
		String run = CommonDataExportTest.runJob(grid, "implajdbcadf", o);
		assertTrue(run, run.contains("status=COMPLETED"));
		try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(new File(reports, "job-report-xd-sample.xlsx").toPath()))) {
			assertEquals("Y", book.getSheet("Report").getRow(1).getCell(11).getStringCellValue());
		}
	}

	@Test
	public void keysWithAnAddedUuidKeepTheRowsOfEachLoad() throws Exception {
		Properties o = options("select ID, NAME, PRICE from ITEMS where ID='1'");
		o.setProperty("path", "/xd/uuid");
		o.setProperty("keyAddUUID", "true");
		o.setProperty("reportFlg", "false");
		for (int load = 1; load <= 2; load++) {
			String run = CommonDataExportTest.runJob(grid, "implajdbcadf", o);
			assertTrue(run, run.contains("status=COMPLETED"));
			assertEquals(load, adf.onPath("/xd/uuid").queryOql("select * from /xd/uuid").size());
		}
	}

	@Test
	public void aQueryNamingAMissingColumnFailsTheStepWithItsError() throws Exception {
		Properties o = options("select ID, COLOUR from ITEMS");
		o.setProperty("reportFlg", "false");
		String run = CommonDataExportTest.runJob(grid, "implajdbcadf", o);
		assertTrue(run, run.contains("status=FAILED") && run.contains("writeCount=0"));
		// the reader's error, under the listener call that carries it
		assertTrue(run, run.contains("SQLException: select ID, COLOUR from ITEMS ERROR:Column \"COLOUR\" not found"));
	}
}
