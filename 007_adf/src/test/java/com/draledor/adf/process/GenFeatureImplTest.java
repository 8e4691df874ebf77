/*
 * Builds scenario workbooks with POI, writes them onto the test classpath with write, runs
 * GenFeatureImpl.genFeatureByExcel and reads the .feature file it leaves under feature.path. Each
 * sheet becomes one scenario, named after the sheet, and rows are laid out with row, whose cell
 * index equals the column (0 is column A). A workbook whose data rows have no region row above
 * them must fail with a NullPointerException and leave no feature file.
 */
package com.draledor.adf.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.draledor.adf.util.PropertiesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * The feature generator from a scenario workbook, written here with POI: a sheet per scenario, row
 * 1 column C its description, then regions: a rawRegion or viewRegion row (path, keys), the row of
 * its fields (from column B) and its data rows.
 */
public class GenFeatureImplTest {

	@Test
	public void writesAFeatureWithAScenarioPerSheet() throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet big = workbook.createSheet("big order");
		// Row 0, column C is the description; its line break turns into two "#" lines in the
		// expected output.
		row(big, 0, null, null, "an order of 150\nis big");
		// Column A holds the region marker, column B the path, column C the key fields.
		row(big, 1, "rawRegion", "/gen/order", "orderId");
		// The field row starts at column B, so the generator is expected to skip column A.
		row(big, 2, null, "orderId", "amount");
		row(big, 3, null, "O1", "150");
		row(big, 4, "viewRegion", "/gen/order_view", "orderId");
		row(big, 5, null, "orderId", "size");
		row(big, 6, null, "O1", "BIG");
		XSSFSheet small = workbook.createSheet("small order");
		row(small, 0, null, null, "an order of 5 is small");
		row(small, 1, "rawRegion", "/gen/order", "orderId");
		row(small, 2, null, "orderId", "amount");
		// A numeric cell of 5 must come out as "|O2|5|", so the generator has to render whole
		// numbers without a decimal part.
		row(small, 3, null, "O2").createCell(2).setCellValue(5);
		row(small, 4, "viewRegion", "/gen/order_view", "orderId");
		row(small, 5, null, "orderId", "size");
		row(small, 6, null, "O2", "SMALL");
		write(workbook, "features/Orders.xlsx");

		// The feature name "Orders" comes from the workbook name without ".xlsx" and the tag from
		// the third argument; the jar in the expected text is not passed here.
		new GenFeatureImpl().genFeatureByExcel("features/Orders.xlsx", "generated/OrderView.xml", "ADF-13");

		// The output file is the workbook's base name with ".feature", in the folder named by
		// feature.path.
		File feature = new File(PropertiesUtil.getInstance().getProperty("feature.path"), "Orders.feature");
		String text = FileUtils.readFileToString(feature, StandardCharsets.UTF_8);
		assertEquals("@ADF-13\n"
				+ "Feature: Orders\n"
				+ "  Project adf: curation generated/OrderView.xml run with adf-curation-logic.jar\n"
				+ "\n"
				+ "  Scenario: big order\n"
				+ "    #an order of 150\n"
				+ "    #is big\n"
				+ "    Given init client\n"
				+ "    And I import \"/gen/order\" by keyFields \"orderId\"\n"
				+ "      |orderId|amount|\n"
				+ "      |O1|150|\n"
				+ "    And I call curation driver by configPath \"generated/OrderView.xml\",drlPath \"adf-curation-logic.jar\"\n"
				+ "    Then I check region data \"/gen/order_view\" by keyFields \"orderId\"\n"
				+ "      |orderId|size|\n"
				+ "      |O1|BIG|\n"
				+ "    And I delete the test data\n"
				+ "\n"
				+ "  Scenario: small order\n"
				+ "    #an order of 5 is small\n"
				+ "    Given init client\n"
				+ "    And I import \"/gen/order\" by keyFields \"orderId\"\n"
				+ "      |orderId|amount|\n"
				+ "      |O2|5|\n"
				+ "    And I call curation driver by configPath \"generated/OrderView.xml\",drlPath \"adf-curation-logic.jar\"\n"
				+ "    Then I check region data \"/gen/order_view\" by keyFields \"orderId\"\n"
				+ "      |orderId|size|\n"
				+ "      |O2|SMALL|\n"
				+ "    And I delete the test data\n", text);
	}

	@Test
	public void reportsAWorkbookWithoutRegionRows() throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet sheet = workbook.createSheet("no region");
		row(sheet, 0, null, null, "data rows with no region row above them");
		row(sheet, 1, null, "orderId", "amount");
		row(sheet, 2, null, "O1", "150");
		write(workbook, "features/NoRegion.xlsx");

		try {
			// The xml argument is null here; the failure is expected to come from the data rows
			// before any file is written.
			new GenFeatureImpl().genFeatureByExcel("features/NoRegion.xlsx", null, "ADF-13");
			fail("a workbook without region rows gave a feature");
		} catch (NullPointerException e) {
			// the data rows belong to no region
		}
		// Ensures a failed run leaves no partial feature file.
		assertFalse(new File(PropertiesUtil.getInstance().getProperty("feature.path"), "NoRegion.feature").exists());
	}

	/** A row of the sheet with the given cells (null: no cell). */
	public static XSSFRow row(XSSFSheet sheet, int index, String... cells) {
		XSSFRow row = sheet.createRow(index);
		for (int i = 0; i < cells.length; i++) {
			// A null cell is skipped, so later cells still land in their own columns.
			if (cells[i] != null) {
				row.createCell(i).setCellValue(cells[i]);
			}
		}
		return row;
	}

	/**
	 * Writes the workbook where the generator reads it: on the classpath.
	 */
	public static void write(XSSFWorkbook workbook, String resource) throws Exception {
		// The code source of the test class is its compiled-classes folder, so the resource path
		// lands on the classpath the generator reads from.
		File testClasses = new File(GenFeatureImplTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File file = new File(testClasses, resource);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			workbook.write(out);
		}
		// The workbook is closed only after it has been written out.
		workbook.close();
	}
}
