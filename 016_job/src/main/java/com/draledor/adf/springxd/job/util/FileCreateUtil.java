package com.draledor.adf.springxd.job.util;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the load job's report files into the report directory: the xlsx report and the error
 * text.
 */
public class FileCreateUtil {

	private static final String ERROR_FILE = "error.txt";
	private static final int MAX_CELL_LENGTH = 32767;

	/** The report columns: the keys of the report map and their titles. */
	private static final String[] REPORT_KEYS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L" };
	private static final String[] REPORT_TITLES = { "Path", "Start", "End", "Duration(ms)", "Grid Count Before",
			"Grid Empty Before", "Read Count", "Grid Count", "Count Match", "Read Data", "Grid Data", "Data Match" };

	/**
	 * Writes {dir}/{name}.xlsx: a "Title Page" sheet with the title page content, the grid and DB
	 * connection lines and the option; a "Report" sheet with the report columns (A..L) as titles
	 * and the values of the report map below; and one sheet per entry of the value map ("table",
	 * "grid") listing its records, one a row, under the names of their fields. Failures are logged.
	 */
	public void createReportSheetWithConnectInfo(Map<String, List<JsonObject>> valueMap, Map<String, String> reportMap,
			String dir, String name, String titlePageContent, String connectGridInfo, String connectDBInfo, String option) {
		XSSFWorkbook workBook = new XSSFWorkbook();
		File file = new File(dir, name + ".xlsx");
		try {
			XSSFSheet titleSheet = workBook.createSheet("Title Page");
			String[] titleLines = { titlePageContent, connectGridInfo, connectDBInfo, option };
			for (int i = 0; i < titleLines.length; i++) {
				setCell(titleSheet.createRow(i), 0, titleLines[i]);
			}

			XSSFSheet reportSheet = workBook.createSheet("Report");
			XSSFRow titleRow = reportSheet.createRow(0);
			XSSFRow valueRow = reportSheet.createRow(1);
			for (int i = 0; i < REPORT_KEYS.length; i++) {
				setCell(titleRow, i, REPORT_TITLES[i]);
				setCell(valueRow, i, reportMap == null ? null : reportMap.get(REPORT_KEYS[i]));
			}

			if (valueMap != null) {
				for (Entry<String, List<JsonObject>> entry : valueMap.entrySet()) {
					createValueSheet(workBook, entry.getKey(), entry.getValue());
				}
			}

			FileUtils.forceMkdir(file.getParentFile());
			try (FileOutputStream out = new FileOutputStream(file)) {
				workBook.write(out);
			}
			LogUtil.getCoreLog().info("Report {} created.", file);
		} catch (Exception e) {
			LogUtil.getCoreLog().error("Create report {} failed.", file, e);
		} finally {
			try {
				workBook.close();
			} catch (IOException e) {
				LogUtil.getCoreLog().warn("Close report workbook failed.", e);
			}
		}
	}

	/**
	 * Appends the text to {dir}/error.txt. Failures are logged.
	 */
	public void createErrorTxt(String dir, String text) {
		File file = new File(dir, ERROR_FILE);
		try {
			FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8, true);
		} catch (IOException e) {
			LogUtil.getCoreLog().error("Write error file {} failed.", file, e);
		}
	}

	private void createValueSheet(XSSFWorkbook workBook, String sheetName, List<JsonObject> records) {
		XSSFSheet sheet = workBook.createSheet(sheetName);
		if (records == null) {
			return;
		}
		Set<String> fields = new LinkedHashSet<String>();
		for (JsonObject record : records) {
			fields.addAll(record.toMap().keySet());
		}
		List<String> columns = new ArrayList<String>(fields);
		XSSFRow row = sheet.createRow(0);
		for (int i = 0; i < columns.size(); i++) {
			setCell(row, i, columns.get(i));
		}
		int rowNum = 1;
		for (JsonObject record : records) {
			row = sheet.createRow(rowNum++);
			for (int i = 0; i < columns.size(); i++) {
				setCell(row, i, record.getValue(columns.get(i)));
			}
		}
	}

	/**
	 * Text longer than a cell holds is cut and ends with "..."; null leaves the cell empty.
	 */
	private void setCell(XSSFRow row, int column, String value) {
		if (value == null) {
			row.createCell(column);
			return;
		}
		if (value.length() >= MAX_CELL_LENGTH) {
			value = value.substring(0, MAX_CELL_LENGTH - 4) + "...";
		}
		row.createCell(column).setCellValue(value);
	}
}
