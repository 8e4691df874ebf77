package com.draledor.adf.cucumber.lang;

import static com.draledor.adf.process.GenFeatureImplTest.row;
import static com.draledor.adf.process.GenFeatureImplTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.draledor.adf.commands.TestGrid;
import com.draledor.adf.cucumber.utils.DynamicRegionTest;
import com.draledor.adf.process.GenFeatureImpl;
import com.draledor.adf.util.PropertiesUtil;

/**
 * The acceptance suite on a grid "adf-it-grid" started from Locator and DataStore:
 * DynamicRegionTest.main creates the paths of regions.txt, then cucumber's runner
 * (cucumber.api.cli.Main, as the README runs it) runs Step's glue over a hand-written feature, a
 * feature that 007's GenFeatureImpl writes from a workbook, and a scenario that expects a wrong
 * value: each imports rows, runs the curation unity/assetAll.xml and checks the view's rows.
 */
public class StepTest {

	static TestGrid grid;
	static String regionsOutput;

	@BeforeClass
	public static void startGrid() throws Exception {
		grid = new TestGrid("adf-it-grid", null).startGrid();
		// the naming "dev" that DynamicRegionTest connects to, and the curations' computing grid
		FileUtils.writeStringToFile(new File(grid.home, "env.properties"), "naming.server.dev=" + grid.locators()
				+ "\nnaming.server._COMPUTING=" + grid.locators() + "\n", "UTF-8", true);
		// before the shipped regions.txt on the classpath: its paths, one without a disk name
		FileUtils.writeStringToFile(new File(grid.home, "regions.txt"),
				"/unity/asset\n unity/site \n/unity/assetAll\n/orders\n", "UTF-8");
		regionsOutput = grid.run("regions", DynamicRegionTest.class.getName());
	}

	@AfterClass
	public static void stopGrid() {
		if (grid != null) {
			grid.close();
		}
	}

	@Test
	public void dynamicRegionTestCreatesThePathsOfRegionsTxt() {
		for (String path : new String[] { "/unity/asset", "/unity/site", "/unity/assetAll" }) {
			assertTrue(regionsOutput, regionsOutput.contains("Path:" + path + " create results :true"));
		}
		assertTrue(regionsOutput, regionsOutput.contains("Diskstore unityPersist create request executed,results:RemoteResult[success=true"));
		// a path of one segment names no disk store: skipped
		assertTrue(regionsOutput, regionsOutput.contains("Can't get disk path from regionPath:/orders"));
		assertFalse(regionsOutput, regionsOutput.contains("Path:/orders create"));
	}

	@Test
	public void featuresRunThroughTheCucumberRunner() throws Exception {
		File features = new File(grid.home, "features");
		FileUtils.copyURLToFile(getClass().getResource("/features/unity/AssetAll.feature"),
				new File(features, "AssetAll.feature"));
		FileUtils.copyFile(generatedFeature(), new File(features, "Assets.feature"));
		FileUtils.writeStringToFile(new File(features, "WrongCity.feature"), "Feature: A wrong value\n"
				+ "  Scenario: an asset expected in the wrong city\n"
				+ "    Given init client\n"
				+ "    And I import \"/unity/site\" by keyFields \"id\"\n"
				+ "      | id | city |\n"
				+ "      | S9 | Lyon |\n"
				+ "    And I import \"/unity/asset\" by keyFields \"id\"\n"
				+ "      | id | name    | siteId | qty | shipDate   |\n"
				+ "      | A9 | asset 9 | S9     | 1   | 01/10/2013 |\n"
				+ "    And I call curation driver by configPath \"unity/assetAll.xml\",drlPath \"unity/UnityAssetAll.drl\"\n"
				+ "    Then I check region data \"/unity/assetAll\" by keyFields \"id\"\n"
				+ "      | id | city  |\n"
				+ "      | A9 | Paris |\n"
				+ "    And I delete the test data\n", "UTF-8");

		int exit = cucumber("features", "--glue", "com.draledor.adf.cucumber.lang", "--plugin", "pretty",
				"--monochrome", "features");
		String out = grid.output("features");
		assertEquals(out, 1, exit);
		assertTrue(out, out.contains("3 Scenarios (1 failed, 2 passed)"));
		assertTrue(out, out.contains("Failed scenarios:\nfeatures/WrongCity.feature:2 "));
		assertTrue(out, out.contains("path:/unity/assetAll key:{\"id\":\"A9\"} field:city expected:<[Paris]> but was:<[Lyon]>"));
	}

	/**
	 * The feature GenFeatureImpl writes from a workbook of one scenario: a site and its asset
	 * imported, the asset's view row checked.
	 */
	static File generatedFeature() throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet sheet = workbook.createSheet("an asset of a site in Nantes");
		row(sheet, 0, null, null, "the view row of an asset has the city of its site");
		row(sheet, 1, "rawRegion", "/unity/site", "id");
		row(sheet, 2, null, "id", "city");
		row(sheet, 3, null, "S5", "Nantes");
		row(sheet, 4, "rawRegion", "/unity/asset", "id");
		row(sheet, 5, null, "id", "name", "siteId", "qty", "shipDate");
		row(sheet, 6, null, "A5", "asset 5", "S5", "3", "03/10/2013");
		row(sheet, 7, "viewRegion", "/unity/assetAll", "id");
		row(sheet, 8, null, "id", "name", "city");
		row(sheet, 9, null, "A5", "asset 5", "Nantes");
		write(workbook, "cucumber/Assets.xlsx");

		new GenFeatureImpl().genFeatureByExcel("cucumber/Assets.xlsx", "unity/assetAll.xml", "unity/UnityAssetAll.drl",
				"ADF-16", "", false, false);
		File feature = new File(PropertiesUtil.getInstance().getProperty("feature.path"), "Assets.feature");
		String text = FileUtils.readFileToString(feature, StandardCharsets.UTF_8);
		assertTrue(text, text.contains("    And I call curation driver by configPath \"unity/assetAll.xml\",drlPath \"unity/UnityAssetAll.drl\"\n"
				+ "    Then I check region data \"/unity/assetAll\" by keyFields \"id\"\n"
				+ "      |id|name|city|\n"
				+ "      |A5|asset 5|Nantes|\n"));
		return feature;
	}


	/**
	 * Runs cucumber's command-line runner to its end in a child JVM in the grid's directory (its
	 * env.properties first on the classpath), with the packages that cucumber's XStream reads
	 * opened to it, as bin/adf does. Output in <grid home>/<name>.out.
	 */
	static int cucumber(String name, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		for (String open : new String[] { "java.base/java.lang", "java.base/java.nio", "java.base/java.util",
				"java.base/java.lang.reflect", "java.base/java.text", "java.desktop/java.awt.font" }) {
			cmd.add("--add-opens");
			cmd.add(open + "=ALL-UNNAMED");
		}
		cmd.add("--add-exports");
		cmd.add("java.management/com.sun.jmx.remote.security=ALL-UNNAMED");
		cmd.add("-cp");
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		cmd.add(grid.home.getPath() + File.pathSeparator + cp);
		cmd.add("cucumber.api.cli.Main");
		for (String a : args) {
			cmd.add(a);
		}
		Process p = new ProcessBuilder(cmd).directory(grid.home).redirectErrorStream(true)
				.redirectOutput(new File(grid.home, name + ".out")).start();
		if (!p.waitFor(600, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		return p.exitValue();
	}
}
