/*
 * Runs XDTemplateImpl against an XdAdminStandIn server started once for the class and shared by
 * every test, then checks both what the template returns and what the server recorded (xd.form for
 * posted fields, xd.requests for calls, xd.modules for uploaded jars). Tests can see each other's
 * requests and modules, so each asserts on counts or entries it produced itself.
 */
package com.draledor.adf.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.xd.rest.domain.ModuleDefinitionResource;

/**
 * The Spring XD deploy client against the stand-in of the XD admin server (stubs/springxd) on the
 * address of deploy.properties.
 */
public class XDTemplateImplTest {

	private static XdAdminStandIn xd;

	@BeforeClass
	public static void startXd() throws Exception {
		Properties props = new Properties();
		try (InputStream in = XDTemplateImplTest.class.getResourceAsStream("/deploy.properties")) {
			props.load(in);
		}
		// Only the port of xd.url is used, so the server listens where deploy.properties points;
		// user and password come from the same file.
		xd = new XdAdminStandIn(URI.create(props.getProperty("xd.url")).getPort(), props.getProperty("xd.user"),
				props.getProperty("xd.password"));
		// the modules an XD server comes with
		xd.modules.put("job/triggerCeModule", new byte[0]);
	}

	@AfterClass
	public static void stopXd() {
		xd.server.stop(0);
	}

	@Test
	public void runsAJobStringAndReportsItsStatus() {
		XDTemplate template = new XDTemplateImpl();
		// The job string carries the name, a quoted definition and --deploy; the asserts below
		// expect the quotes stripped and deploy posted as "true".
		long id = template.runJob("job create --name adf-curation_OrderView --definition 'triggerCeModule "
				+ "--xml=generated/OrderView.xml --jar=adf-curation-logic.jar --partition=2' --deploy");

		assertTrue(id > 0);
		assertEquals("COMPLETED", template.getJobStatus(id));
		assertTrue(template.listeningJobStats(id));
		assertEquals("", template.getFailureInfo(id));
		Map<String, String> created = xd.form("POST /jobs/definitions");
		assertEquals("adf-curation_OrderView", created.get("name"));
		assertEquals("triggerCeModule --xml=generated/OrderView.xml --jar=adf-curation-logic.jar --partition=2",
				created.get("definition"));
		assertEquals("true", created.get("deploy"));
		assertEquals("adf-curation_OrderView", xd.form("POST /jobs/executions").get("jobname"));
	}

	@Test
	public void reportsTheFailureOfAJob() {
		XDTemplate template = new XDTemplateImpl();
		// The two-argument form passes name and definition directly with no --deploy, so the
		// server records deploy as "false".
		long id = template.runJob("unknownModuleJob", "noSuchModule --a=1");

		assertEquals("FAILED", template.getJobStatus(id));
		assertFalse(template.listeningJobStats(id));
		String failure = template.getFailureInfo(id);
		// Passing the failure text as the assertion message shows the whole text when the check
		// fails.
		assertTrue(failure, failure.contains("no module noSuchModule"));
		assertTrue(failure, failure.contains("Job Execution, getExitStatus:[FAILED]"));
		assertEquals("false", xd.form("POST /jobs/definitions").get("deploy"));
	}

	@Test
	public void uploadsListsAndDeletesAModuleJar() throws Exception {
		XDTemplate template = new XDTemplateImpl();
		File jar = new File("target/xd-client/commonDataExport.jar");
		// The parent folder is created first, because Files.write does not create directories.
		jar.getParentFile().mkdirs();
		byte[] bytes = "a module jar".getBytes(StandardCharsets.UTF_8);
		Files.write(jar.toPath(), bytes);

		assertTrue(template.moduleUpload("commonDataExport", jar.getPath(), "job"));
		// Modules are stored under "type/name", so this key proves the jar bytes arrived unchanged
		// under the job type.
		assertArrayEquals(bytes, xd.modules.get("job/commonDataExport"));
		assertTrue(template.checkModuleExists("job", "commonDataExport"));
		assertTrue(names(template.listModules()).contains("job/commonDataExport"));

		assertTrue(template.deleteModule("commonDataExport", "job"));
		assertFalse(names(template.listModules()).contains("job/commonDataExport"));
		assertFalse(template.checkModuleExists("job", "commonDataExport"));
	}

	@Test
	public void failsOnAJobStringXDUtilCannotParse() {
		XDTemplate template = new XDTemplateImpl();
		// The count before the call lets the final assert prove that no job definition was posted
		// for the unparsable string.
		int created = xd.requests("POST /jobs/definitions").size();
		try {
			template.runJob("create job orders 'triggerCeModule'");
			fail("an unparsable job string ran");
		} catch (NullPointerException e) {
			// XDUtil found no job in it
		}
		assertEquals(created, xd.requests("POST /jobs/definitions").size());
	}

	/**
	 * Builds "type/name" strings, the same form as the keys of xd.modules.
	 */
	private static List<String> names(Iterable<ModuleDefinitionResource> modules) {
		List<String> names = new ArrayList<>();
		modules.forEach(m -> names.add(m.getType() + "/" + m.getName()));
		return names;
	}
}
