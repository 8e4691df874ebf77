package com.draledor.adf.curation.customize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draledor.adf.curation.CurationCache;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationDriver;
import com.draledor.adf.curation.CurationPdxInstance;
import com.draledor.adf.curation.CurationSession;
import com.draledor.adf.curation.RegionRuntimeInfo;
import com.draledor.adf.curation.logic.IEventProcessor;
import com.draledor.adf.curation.logic.LogicBuilder;
import com.draledor.adf.curation.logic.RawDataEvent;
import com.draledor.adf.curation.logic.RawDataEventImpl;
import com.draledor.adf.curation.logic.ViewResultItem;
import com.draledor.adf.curation.schema.CurationSchemaUtil;
import com.draledor.adf.curation.util.PropertiesUtil;
import com.draledor.adf.grid.client.api.impl.RawDataValueImpl;
import com.obbenix.gemfire.cache.Operation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The curation code generator from a customize XML to a curation XML and a logic jar. The
 * curation engine is not run here: the generated XML is read by the engine's CurationSchemaUtil,
 * and the jar's logic class is loaded through LogicBuilder and given rows the way the engine's
 * ViewActor gives them, its relation rows in the curation cache as the engine loads them.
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

		// the hook jar, on the classpath as the generator looks for it
		File testClasses = new File(CETemplateImplTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File hookJar = new File(testClasses, HOOK_JAR);
		String hookClass = "com/draledor/pangea/hook/GDMUnitEvolHook.class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(hookJar));
				InputStream in = CETemplateImplTest.class.getClassLoader().getResourceAsStream(hookClass)) {
			out.putNextEntry(new JarEntry(hookClass));
			IOUtils.copy(in, out);
		}

		// lib.path: the libraries the generated Java compiles against (here this test's classpath)
		File lib = new File(props.getProperty("lib.path"));
		FileUtils.deleteDirectory(lib);
		lib.mkdirs();
		StringBuilder classPath = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			classPath.append(new File(entry).toURI()).append(' ');
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString());
		new JarOutputStream(new FileOutputStream(new File(lib, "classpath.jar")), manifest).close();
	}

	@Test
	public void generatesTheCurationXmlAndALogicJarThatRuns() throws Exception {
		assertTrue(new CETemplateImpl().generateAll("curation-generator/OrderView.xml", HOOK_JAR));

		// the curation XML, as the curation engine reads it
		File xml = new File(storage, "deploy/generated/OrderView.xml");
		assertTrue(xml.isFile());
		CurationContext context;
		try (InputStream in = new FileInputStream(xml)) {
			context = CurationSchemaUtil.parse(in);
		}
		assertNotNull(context);
		assertEquals("/gen/order", context.mainPath);
		assertEquals("/gen/order_view", context.viewPath);
		assertEquals("com.draledor.adf.curation.generated.OrderViewLogic", context.executionClassName);
		assertEquals("/gen/customer", context.pathToRelations.get("/gen/customer").path);
		assertTrue(new File(storage, "source/generated/OrderView.xml").isFile());
		assertTrue(new File(storage, "source/com/draledor/adf/curation/generated/OrderViewLogic.java").isFile());

		String script = FileUtils.readFileToString(new File(storage, "adf-curation_script.txt"), StandardCharsets.UTF_8);
		assertTrue(script, script.contains("job create --name adf-curation_OrderView --definition 'triggerCeModule --xml=generated/OrderView.xml --jar=adf-curation-logic.jar"));

		// the logic jar: its class loaded as the engine loads it, over rows as the engine gives them
		File jar = new File(storage, "deploy/adf-curation-logic.jar");
		assertTrue(jar.isFile());
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() },
				Thread.currentThread().getContextClassLoader());
		IEventProcessor logic = LogicBuilder.createProcessor(loader, context.executionClassName);

		String session = "generated-logic";
		RegionRuntimeInfo customers = new RegionRuntimeInfo();
		customers.path = customers.asKey = "/gen/customer";
		runtimeInfos().put(customers.path, customers);
		CurationSession.setCacheId(session);
		CurationCache.getCacheInstance(session).getRegion("/gen/customer").put("{\"custId\":\"C1\"}",
				row("custId", "C1", "name", "Ann", "country", "US"));

		List<RawDataEvent> events = new ArrayList<>();
		events.add(event("O1", "C1", "150", "sap"));
		events.add(event("O2", "C1", "20", "sap"));
		events.add(event("O3", "C9", "5", "sap"));
		events.add(event("O4", "C1", "", "sap"));
		List<ViewResultItem> results = logic.process(events);

		assertEquals(3, results.size());
		ViewResultItem o1 = results.get(0);
		assertEquals(null, o1.getPath());
		assertEquals("{\"orderId\":\"O1\"}", o1.getKey());
		assertEquals("Ann", o1.getValue().get("customerName"));
		assertEquals("BIG", o1.getValue().get("size"));
		assertEquals("SAP", o1.getValue().get("source"));
		assertEquals("20170305", o1.getValue().get("orderDay"));
		assertEquals("sapUSD001", o1.getValue().get("unitId"));
		ViewResultItem o2 = results.get(1);
		assertEquals("{\"orderId\":\"O2\"}", o2.getKey());
		assertEquals("MEDIUM", o2.getValue().get("size"));
		assertEquals("sapUSD002", o2.getValue().get("unitId"));
		// O3's customer is missing: a fail row instead of a view row; O4 has no amount: filtered out
		ViewResultItem o3 = results.get(2);
		assertEquals("/gen/order_fail", o3.getPath());
		assertEquals("O3", o3.getKey());
		assertEquals("NO_CUSTOMER", o3.getValue().get("errorCode"));
		assertEquals("O3", o3.getValue().get("key1"));
		assertEquals("C9", o3.getValue().get("errorValue"));
	}

	@Test
	public void writesNothingForAnXmlWithoutMainRegion() throws Exception {
		assertTrue(new CETemplateImpl().generateAll("curation-generator/NoMainRegion.xml"));

		Collection<File> files = FileUtils.listFiles(storage, null, true);
		for (File f : files) {
			assertFalse(f.getPath(), f.getName().startsWith("NoMainRegion"));
		}
	}

	private static RawDataEvent event(String orderId, String custId, String amount, String sourceSystem) {
		CurationPdxInstance value = row("orderId", orderId, "custId", custId, "amount", amount, "currency", "USD",
				"sourceSystem", sourceSystem, "orderDate", "2017-03-05");
		return new RawDataEventImpl(orderId, new RawDataValueImpl(value), Operation.CREATE);
	}

	private static CurationPdxInstance row(String... fieldsAndValues) {
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			map.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
		return new CurationPdxInstance(map);
	}

	/**
	 * The runtime infos the driver keeps of the paths of a run (it fills them when it plans one).
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, RegionRuntimeInfo> runtimeInfos() throws Exception {
		Field f = CurationDriver.class.getDeclaredField("pathToRegionRuntimeInfo");
		f.setAccessible(true);
		return (Map<String, RegionRuntimeInfo>) f.get(null);
	}
}
