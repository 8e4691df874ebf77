/*
 * Reads an .xlsx workbook from the classpath into one ScenarioEntity per sheet. In each sheet, row
 * 0 supplies a description from its third cell. A row whose first cell is rawRegion or viewRegion
 * opens a region with its path and keys from cells 1 and 2, and the row after it gives the field
 * names. Later rows give values until the next region header or the sheet's last row closes the
 * region. Each finished scenario then has its regions split into raw and view lists by path.
 */
package com.draledor.adf.util;

import com.draledor.adf.entity.RegionEntity;
import com.draledor.adf.entity.ScenarioEntity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 
 * POI unit
 *
 */
public class ExcelUtil {
	static Log log = LogFactory.getLog(FileUtil.class);

	/**
	 * Parser excel data
	 * 
	 * @param path
	 * 		excel name.
	 * @return list
	 */
	public static List<ScenarioEntity> getData(String path) {
		
		XSSFWorkbook workbook = null;
		try (InputStream in = FileUtil.readFile(path)) {
			// If the workbook is missing or opening it fails, the error is logged and rethrown with
			// its cause.
			if (in == null) {
				throw new FileNotFoundException(path);
			}
			workbook = new XSSFWorkbook(in);
		} catch (IOException e) {
			log.error("IOException error.info>>", e);
			throw new UncheckedIOException(e);
		}
		List<ScenarioEntity> list = new ArrayList<ScenarioEntity>();

		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			XSSFSheet sheet = workbook.getSheetAt(i);
			ScenarioEntity scen = new ScenarioEntity();
			RegionEntity region = null;
			List<List<String>> valueList = null;
			List<String> valueStrList = null;
			List<RegionEntity> regionList = new ArrayList<RegionEntity>();
			scen.setName(sheet.getSheetName());
			List<String> viewList = new ArrayList<String>();

			// skipNum marks the next row to ignore: row 0 at first, then each field-name row,
			// which is read while its region header is handled.
			int skipNum = 0;
			for (int rowNum = 0; rowNum <= sheet.getLastRowNum(); rowNum++) {
				Row row = sheet.getRow(rowNum);
				if (row == null) {
					continue;
				}

				// Row 0 is read only for its description and is then skipped, because skipNum
				// starts at 0.
				if (rowNum == 0) {
					Cell c1 = row.getCell(2);
					scen.setDescription((c1!=null)?proDescription(c1.toString()):null);
				}

				if (rowNum == skipNum) {
					continue;
				}

				boolean regionFlg = false;

				// check if started a new region by rawRegion or viewRegion.
				Cell c0 = row.getCell(0);
				if (c0 != null && ("rawRegion".equalsIgnoreCase(c0.toString())|| "viewRegion".equalsIgnoreCase(c0.toString()))) {
					// A new header closes the region in progress by storing its collected values;
					// the first header has nothing to close.
					if(null!=region) {
						region.setValues(valueList);
						region.setValueStrList(valueStrList);
						regionList.add(region);
					}
					region = new RegionEntity();
					region.setPath(row.getCell(1).toString());
					region.setKeys(row.getCell(2).toString());
					// Only viewRegion paths are remembered, and separateView later uses them to
					// split the regions.
					if("viewRegion".equalsIgnoreCase(c0.toString())) {
						viewList.add(row.getCell(1).toString());
					}
					regionFlg = true;
					valueList = new ArrayList<>();
					valueStrList = new ArrayList<>();
				}

				if (regionFlg) {
					// The field row is read here and skipped on the next iteration; only non-empty
					// cells count, so fields "id" and "name" give the field string "|id|name|".
					skipNum = rowNum + 1;
					Row filedRow = sheet.getRow(skipNum);
					List<String> fieldList = new ArrayList<>();
					String fieldStr = "";
					for (Cell c : filedRow) {
						if(StringUtils.isNotEmpty(c.toString())) {
							fieldList.add(c.toString().trim());
							fieldStr += c.toString().trim() + "|" ;
						}
					}
					fieldStr = "|" + fieldStr;
					region.setFieldString(fieldStr);
					region.setFields(fieldList);
				} else if (	(row.getCell(0)!=null && !StringUtils.isEmpty(row.getCell(0).toString()))||
							(row.getCell(1)!=null && !StringUtils.isEmpty(row.getCell(1).toString()))||
							(row.getCell(2)!=null && !StringUtils.isEmpty(row.getCell(2).toString()))||
							(rowNum == sheet.getLastRowNum())) {
					
					// Values are read from column 1 onward, one per field, with missing cells as
					// empty strings.
					List<String> value = new ArrayList<>();
					
					int fieldCount = region.getFields().size();
					String valueStr = "|";
					for (int cellNum = 1; cellNum <= fieldCount; cellNum++) {
						Cell c = row.getCell(cellNum);
						String cStr = "";
						if (c != null) {
							cStr = proCell(c);
						}
						value.add(cStr);
						valueStr += cStr + "|" ;
					}
					// A row whose cells are all empty leaves only the separators, e.g. 3 fields
					// give "||||" of length 4, and is dropped.
					if(valueStr.length()!=(fieldCount + 1)) {
						valueList.add(value);
						valueStrList.add(valueStr);
					}
					
					// The sheet's last row stores the open region, since no later header would
					// close it.
					if(rowNum == sheet.getLastRowNum()) {
						region.setValues(valueList);
						region.setValueStrList(valueStrList);
						regionList.add(region);
					}
				}
			}
			scen.setRegions(regionList);
			scen.setViewList(viewList);
			scen.setNum(i+1);
			list.add(separateView(scen));
		}

		return list;
	}

	/**
	 * separate the view region
	 * 
	 * @param scen
	 * 		scenario {@link ScenarioEntity}.
	 * @return ScenarioEntity
	 */
	private static ScenarioEntity separateView(ScenarioEntity scen) {
		List<String> view = scen.getViewList();
		// A region goes to the view list when its path matches any viewRegion path and to the raw
		// list otherwise; both lists keep sheet order.
		scen.setRawRegions(scen.getRegions().stream().filter(r -> {
			return !view.contains(r.getPath());
			}).collect(Collectors.toList()));
		scen.setViewRegions(scen.getRegions().stream().filter(r -> {
			return view.contains(r.getPath());
			}).collect(Collectors.toList()));
		return scen;
	}

	/**
	 * Transform description string, add '#'
	 * 
	 * @param s
	 * 		input string.
	 * @return string
	 */
	private static String proDescription(String s) {
		// Marks the text as comments with '#' at the start and '    #' after each line break, e.g.
		// "a\nb" becomes "#a\n    #b"; CRLF is checked first so each such break gets one marker.
		if(StringUtils.isEmpty(s)) {
			return null;
		}
		if(s.contains("\r\n")) {
			return "#" + s.replaceAll("\r\n", "\r\n    #");
		}
		if(s.contains("\r")) {
			return "#" + s.replaceAll("\r", "\r    #");
		}
		if(s.contains("\n")) {
			return "#" + s.replaceAll("\n", "\n    #");
		}
		return "#" + s;
	}

	/**
	 * get value of a cell
	 * 
	 * @param c
	 * 		Cell.
	 * @return string
	 */
	private static String proCell(Cell c) {
		String cellStr = "";
		// Numbers are formatted with no decimals, e.g. 42.0 gives "42"; string cells pass through,
		// and every other cell type gives an empty string.
		switch (c.getCellType()) {
		case Cell.CELL_TYPE_NUMERIC:
			DecimalFormat df = new DecimalFormat("0");
			cellStr = df.format(c.getNumericCellValue());
			break;
		case Cell.CELL_TYPE_STRING:
			cellStr =  c.getStringCellValue();
			break;
		default:
		}
		return cellStr;
	}
}
