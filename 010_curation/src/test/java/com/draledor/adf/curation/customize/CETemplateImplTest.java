package com.draledor.adf.curation.customize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draledor.adf.CurationLauncher;
import com.draledor.adf.CurationPaths;
import com.draledor.adf.PathUtil;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.commands.TestGrid;
import com.draledor.adf.curation.util.PropertiesUtil;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.manager.RegionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The curation code generator from a customize XML to a curation XML and a logic jar, and the
 * generated curation run by CurationLauncher over a grid, as a user runs it.
 */
public class CETemplateImplTest {

	private static final String HOOK_JAR = "curation-generator/gdm-hook.jar";

	private static File storage;

	@BeforeClass
	public static void prepare() throws Exception {
		// jar.sh is copied under the user's home: keep it in the build's target
		System.setProperty("user.home", new File("target/curation-generator/home").getAbsolutePath());
		new CETemplateImpl();
		PropertiesUtil props = PropertiesUtil.getInstance();
		storage = new File(props.getProperty("file.storage.path"));
		FileUtils.deleteDirectory(storage);
		// a lib.path left by an older run would hide a logic class that does not compile
		FileUtils.deleteDirectory(new File(props.getProperty("lib.path")));

		// the hook jar, on the classpath as the generator looks for it
		File testClasses = new File(CETemplateImplTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File hookJar = new File(testClasses, HOOK_JAR);
		String hookClass = "com/draledor/pangea/hook/GDMUnitEvolHook.class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(hookJar));
				InputStream in = CETemplateImplTest.class.getClassLoader().getResourceAsStream(hookClass)) {
			out.putNextEntry(new JarEntry(hookClass));
			IOUtils.copy(in, out);
		}
	}

	@Test
	public void generatedCurationMakesTheViewRowsThroughTheLauncher() throws Exception {
		assertTrue(new CETemplateImpl().generateAll("curation-generator/OrderView.xml", HOOK_JAR));
		String script = FileUtils.readFileToString(new File(storage, "adf-curation_script.txt"), StandardCharsets.UTF_8);
		assertTrue(script, script.contains("job create --name adf-curation_OrderView --definition 'triggerCeModule --xml=generated/OrderView.xml --jar=adf-curation-logic.jar"));

		try (TestGrid grid = new TestGrid().startGrid()) {
			// the generated XML and jar in the launcher's working directory (on its classpath)
			FileUtils.copyDirectory(new File(storage, "deploy"), grid.home);
			FileUtils.writeStringToFile(new File(grid.home, "env.properties"),
					"naming.server._COMPUTING=" + grid.locators() + "\n", "UTF-8", true);
			ADFService adf = grid.connect();
			String paths = grid.run("paths", CurationPaths.class.getName(), "-xml", "generated/OrderView.xml",
					"-gridId", "adf-grid", "-dname", "gen");
			for (String path : new String[] { "/gen/order", "/gen/customer", "/gen/order_view" }) {
				assertTrue(paths, paths.contains("Path:" + path + " disk:gen created:true on grid:adf-grid"));
				GridUtils.addLocalPath("adf-grid", path);
			}
			// the customize XML's failRegion is not a region of the generated definition
			assertTrue(PathUtil.createPath("adf-grid", "/gen/order_fail", "gen").isSuccess());

			adf.onPath("/gen/customer").put("{\"custId\":\"C1\"}", "{\"custId\":\"C1\",\"name\":\"Ann\",\"country\":\"US\"}");
			order(adf, "O1", "C1", "150");
			order(adf, "O2", "C1", "20");
			order(adf, "O3", "C9", "5");
			order(adf, "O4", "C1", "");

			Process p = grid.start("curate", CurationLauncher.class.getName(), "Computing system terminated", "-xml",
					"generated/OrderView.xml", "-drl", "adf-curation-logic.jar");
			p.destroy();
			p.waitFor(60, TimeUnit.SECONDS);
			String out = grid.output("curate");
			assertTrue(out, out.contains("Computing system terminated. Success:true"));

			// O1, O2 joined to their customer; O3's customer is missing: a fail row; O4 has no amount: filtered out
			assertEquals(2, RegionHelper.getRegion("/gen/order_view").keySetOnServer().size());
			JsonObject o1 = JsonObject.append(adf.onPath("/gen/order_view").get("{\"orderId\":\"O1\"}"));
			assertEquals("Ann", o1.getValue("customerName"));
			assertEquals("BIG", o1.getValue("size"));
			assertEquals("SAP", o1.getValue("source"));
			assertEquals("20170305", o1.getValue("orderDay"));
			JsonObject o2 = JsonObject.append(adf.onPath("/gen/order_view").get("{\"orderId\":\"O2\"}"));
			assertEquals("MEDIUM", o2.getValue("size"));
			// the hook numbers the units of a source and currency in the order the rows come
			assertEquals(new HashSet<>(Arrays.asList("sapUSD001", "sapUSD002")),
					new HashSet<>(Arrays.asList(o1.getValue("unitId"), o2.getValue("unitId"))));
			JsonObject o3 = JsonObject.append(adf.onPath("/gen/order_fail").get("{\"orderId\":\"O3\"}"));
			assertEquals("NO_CUSTOMER", o3.getValue("errorCode"));
			assertEquals("O3", o3.getValue("key1"));
			assertEquals("C9", o3.getValue("errorValue"));
		}
	}

	@Test
	public void writesNothingForAnXmlWithoutMainRegion() throws Exception {
		assertTrue(new CETemplateImpl().generateAll("curation-generator/NoMainRegion.xml"));

		Collection<File> files = FileUtils.listFiles(storage, null, true);
		for (File f : files) {
			assertFalse(f.getPath(), f.getName().startsWith("NoMainRegion"));
		}
	}

	private static void order(ADFService adf, String orderId, String custId, String amount) {
		adf.onPath("/gen/order").put("{\"orderId\":\"" + orderId + "\"}", "{\"orderId\":\"" + orderId + "\",\"custId\":\""
				+ custId + "\",\"amount\":\"" + amount
				+ "\",\"currency\":\"USD\",\"sourceSystem\":\"sap\",\"orderDate\":\"2017-03-05\"}");
	}
}
