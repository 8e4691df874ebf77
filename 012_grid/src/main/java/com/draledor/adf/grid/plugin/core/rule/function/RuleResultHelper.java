/*
 * Builds a data-quality report for a region path from a rule run's JSON result. The report is
 * either an xlsx workbook uploaded by scp or a JSON summary stored back in the rule region.
 * exportResult parses the target and has createReportSheet fill a title sheet, a report sheet and
 * one sheet per counter, then ScpUtils uploads the file. Value columns come from region records
 * read by getDuplicateValue and getLineValue. generateResultReport gathers the same data into a
 * map for saveReport, and getReport reads it back. Sheets are addressed by index (0, 1, then from
 * 2), so they must be created in that order.
 */
package com.draledor.adf.grid.plugin.core.rule.function;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.common.DateUtil;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.ScpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetPr;

public class RuleResultHelper {
    /**
     * Slashes in the path become dashes, so "/orders" gives
     * "quality-report-orders-<yyyyMMddHHmmss>.xlsx". The second-level timestamp keeps names from
     * repeated runs apart.
     */
    private static String buildResultFileName(String regionPath) {
        StringBuilder sb = new StringBuilder(128);
        String dateTime = DateUtil.format(new Date(), "yyyyMMddHHmmss");
        sb.append("quality-report").append(StringUtils.replace(regionPath, "/", "-")).append("-").append(dateTime).append(".xlsx");
        return sb.toString();
    }

    /**
     * @param exportURL  user@host:/path/to/file/:password
     */
    public static void exportResult(String regionPath, String exportURL, String result) {
        // exportURL is split in two steps: "u@h:/data/out:pw" first gives ["u", "h:/data/out:pw"]
        // on "@", then ["h", "/data/out", "pw"] on ":". With a limit of 3, any further colons stay
        // in the password.
        if (StringUtils.isBlank(exportURL)) {
            LogUtil.getCoreLog().error("The param exportURL must be set!");
            return;
        }
        //user
        String[] arr = StringUtils.split(exportURL, "@", 2);
        // StringUtils.split drops empty tokens, so an input such as "@h:/p:pw" yields one token
        // and is rejected here.
        if (arr == null || arr.length != 2) {
            LogUtil.getCoreLog().error("The parameter exportURL must be set to the format: user@host:/path/subPath:password");
            return;
        }
        String userName = arr[0];
        //host
        arr = StringUtils.split(arr[1], ":", 3);
        if (arr == null || arr.length != 3) {
            LogUtil.getCoreLog().error("The parameter exportURL must be set to the format: user@host:/path/subPath:password");
            return;
        }
        // The timer starts only after the target is valid, so the logged cost covers building and
        // uploading the report.
        LogUtil.startTimer();
        String hostName = arr[0];
        //remote file path
        String toPath = arr[1];
        //password
        String password = arr[2];
        String fileName = buildResultFileName(regionPath);
        // The workbook is written locally under the same directory path that is used as the remote
        // target.
        String localPath = toPath + File.separatorChar + fileName;
        createReportSheet(localPath, regionPath, result);
        // createReportSheet catches its own errors and deletes the file on failure, so a missing
        // file is the only sign that the report could not be built.
        if (!new File(localPath).exists()) {
            LogUtil.getCoreLog().error("Report file " + fileName + " was not created, upload skipped");
            return;
        }
        boolean success = ScpUtils.uploadFile(localPath, hostName, toPath, userName, password);
        LogUtil.getCoreLog().info("Create and Upload file {} to server {} success:{}, cost:{}ms", new Object[]{fileName, hostName, success, LogUtil.cost()});
        // The local copy is removed only after a successful upload; after a failed upload it stays
        // on disk.
        if (success) {
            try {
                FileUtils.forceDelete(new File(localPath));
            } catch (Exception e) {
                LogUtil.getCoreLog().warn("Delete local file error. Exception: ", e);
            }
        }
    }

    /**
     * value must be the run JSON, holding startTimestamp and finishTimestamp plus a "results"
     * field that is itself a JSON string with result, totalCount and counters. Sheet 0 is the
     * title page, sheet 1 is the report, and counter sheets start at index 2.
     */
    public static void createReportSheet(String filePath, String regionPath, String value) {
        FileOutputStream xlsxOutStream = null;
        File xlsxFile = null;
        XSSFWorkbook workBook = new XSSFWorkbook();
        Map valueMap = JsonUtils.jsonToObject(value, Map.class);
        try {
            xlsxFile = new File(filePath);
            File parent = xlsxFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            XSSFSheet titlexlsxSheet = workBook.createSheet();
            workBook.setSheetName(0, "Title Page");
            // The tab color index is passed through to setTabColor unchanged; the same index is
            // used for every sheet in this class.
            setTabColor(titlexlsxSheet, 123);
            XSSFRow titleRow = titlexlsxSheet.createRow(0);
            XSSFCell titleCell = titleRow.createCell(0);
            titleCell.setCellValue("Data Quality Report");
            // The file exists from this point on, so the catch below deletes it whenever any later
            // step throws.
            if (!xlsxFile.exists()) {
                xlsxFile.createNewFile();
            }
            // "results" is parsed a second time because it is nested as a JSON string rather than
            // an object.
            String results = (String) valueMap.get("results");
            Map resultsMap = JsonUtils.jsonToObject(results, Map.class);
            String status = (String) resultsMap.get("result");
            String totalCount = resultsMap.get("totalCount").toString();
            Map<String, Map> countersMap = (Map) resultsMap.get("counters");
            // The report sheet must be added before the counter sheets, because it names sheet 1
            // and they start at 2.
            createReportSheet(regionPath, status, totalCount, valueMap, workBook);
            createCounterSheet(regionPath, countersMap, workBook);
            xlsxOutStream = new FileOutputStream(filePath);
            workBook.write(xlsxOutStream);
        } catch (Exception e) {
            // Errors are logged, not rethrown, so callers detect failure only by the file's
            // absence.
            LogUtil.getCoreLog().error("create report failed:", e);
            if (xlsxFile != null) {
                FileUtils.deleteQuietly(xlsxFile);
            }
        } finally {
            try {
                if (xlsxOutStream != null) {
                    xlsxOutStream.close();
                }
            } catch (Exception e) {
                LogUtil.getCoreLog().error("create report failed:", e);
            }
        }
    }

    /**
     * This overload assumes the title sheet already exists at index 0, since it renames index 1.
     * map must hold startTimestamp and finishTimestamp, and each must come back from JsonUtils as
     * a Long for the casts below.
     */
    private static void createReportSheet(String regionPath, String status, String totalCount, Map map, XSSFWorkbook workBook) {
        XSSFSheet reportXlsxSheet = workBook.createSheet();
        workBook.setSheetName(1, "Report");
        reportXlsxSheet.setDefaultColumnWidth(30);
        setTabColor(reportXlsxSheet, 123);
        // The header goes on row 1, leaving row 0 empty; the content row then lands on row 2 via
        // getLastRowNum() + 1.
        XSSFRow row = reportXlsxSheet.createRow(1);
        XSSFCellStyle headerCellStyle = createCellStyleHeader(workBook);
        Map<String, String> headRowMapper = new HashMap<>();
        headRowMapper.put("A", "Path");
        headRowMapper.put("B", "Start");
        headRowMapper.put("C", "End");
        headRowMapper.put("D", "Status");
        headRowMapper.put("E", "TotalCount");
        int i = 0;
        // The cell index comes from the counter i, not from the letter keys. Column order
        // therefore follows the HashMap's iteration order over "A" to "E".
        for (Iterator<Entry<String, String>> propertyIterator = headRowMapper.entrySet().iterator(); propertyIterator.hasNext(); i++) {
            XSSFCell cell = row.createCell(i);
            Entry<String, String> propertyEntry = propertyIterator.next();
            try {
                String cellvalue = propertyEntry.getValue().toString();
                // 32767 characters is the Excel limit for cell text. Longer text is cut to 32763
                // characters plus "...", which gives 32766 and fits.
                if (cellvalue.length() >= 32767) {
                    cell.setCellValue(cellvalue.substring(0, 32763) + "...");
                } else {
                    cell.setCellValue(cellvalue);
                }
            } catch (Exception e) {
                cell.setCellValue("");
            }
            cell.setCellStyle(headerCellStyle);
        }
        String startTime = DateUtil.format(new Date((Long) map.get("startTimestamp")), "yyyy-MM-dd HH:mm:ss:SSS");
        String endTime = DateUtil.format(new Date((Long) map.get("finishTimestamp")), "yyyy-MM-dd HH:mm:ss:SSS");
        Map<String, String> contentRowMapper = new HashMap<>();
        contentRowMapper.put("A", regionPath);
        contentRowMapper.put("B", startTime);
        contentRowMapper.put("C", endTime);
        contentRowMapper.put("D", status);
        contentRowMapper.put("E", totalCount);
        XSSFCellStyle rowCellStyle = createCellStyleRow(workBook);
        XSSFSheet xlsxSheet = workBook.getSheetAt(1);
        // At this point getLastRowNum() is 1 (the header), so the content row is created at 2.
        int lastRowNum = xlsxSheet.getLastRowNum();
        row = xlsxSheet.createRow(lastRowNum + 1);
        i = 0;
        for (Iterator<Entry<String, String>> propertyIterator = contentRowMapper.entrySet().iterator(); propertyIterator.hasNext(); i++) {
            Entry<String, String> propertyEntry = propertyIterator.next();
            XSSFCell cell = row.createCell(i);

            try {
                String cellvalue = propertyEntry.getValue().toString();
                if (cellvalue.length() >= 32767) {
                    cell.setCellValue(cellvalue.substring(0, 32763) + "...");
                } else {
                    cell.setCellValue(cellvalue);
                }
            } catch (Exception e) {
                cell.setCellValue("");
            }
            cell.setCellStyle(rowCellStyle);
        }
    }

    /**
     * Each counter entry becomes its own sheet. A counter's map goes from column name to count.
     * The three styles are created once here and shared by every cell on all counter sheets.
     */
    private static void createCounterSheet(String regionPath, Map<String, Map> countersMap, XSSFWorkbook workBook) {
        // Sheet indexes start at 2 because the title and report sheets take 0 and 1.
        int i = 2;
        Iterator it = countersMap.entrySet().iterator();
        XSSFCellStyle headerCellStyle = createCellStyleHeader(workBook);
        XSSFCellStyle rowCellStyle = createCellStyleRow(workBook);
        XSSFCellStyle valueColumnCellStyle = createCellStyleValueColumn(workBook);

        while (it.hasNext()) {
            Entry<String, Map> entry = (Map.Entry) it.next();
            String counter = entry.getKey();
            // Sheet names are display names from convertSheetName, for example "checkFK" becomes
            // "check foreign key".
            String sheetName = convertSheetName(counter);
            XSSFSheet xlsxSheet = workBook.createSheet();
            workBook.setSheetName(i, sheetName);
            xlsxSheet.setDefaultColumnWidth(30);
            setTabColor(xlsxSheet, 123);
            XSSFRow row = xlsxSheet.createRow(1);
            XSSFCell cell = row.createCell(0);
            cell.setCellValue("Column");
            cell.setCellStyle(headerCellStyle);
            cell = row.createCell(1);
            // The header depends on the counter. duplicate_truefalse_aggregation gets Column and
            // "is duplicate". is_blank gets Column and Count. Every other counter also gets a
            // "Value(s)" column.
            if (StringUtils.equals("duplicate_truefalse_aggregation", counter)) {
                cell.setCellValue("is duplicate");
                cell.setCellStyle(headerCellStyle);
            } else {
                cell.setCellValue("Count");
                cell.setCellStyle(headerCellStyle);
                if (!StringUtils.equals("is_blank", counter)) {
                    cell = row.createCell(2);
                    cell.setCellValue("Value(s)");
                    cell.setCellStyle(headerCellStyle);
                }
            }
            // Only these counters have their Value(s) cells filled; other counters, such as
            // checkFK, get an empty but styled cell.
            boolean isDuplicateCounter = StringUtils.equals("duplicate_counter_aggregation", counter);
            boolean isNumeric = (StringUtils.equals("numeric", counter) || StringUtils.equals("notNumeric", counter));

            Map<String, Integer> counterValue = entry.getValue();
            Iterator cit = counterValue.entrySet().iterator();
            while (cit.hasNext()) {
                Entry<String, Integer> countEntry = (Map.Entry) cit.next();
                String column = countEntry.getKey();
                Integer count = countEntry.getValue();
                // Each column adds one row after the last, starting at row 2 below the header on
                // row 1.
                int lastRowNum = xlsxSheet.getLastRowNum();
                row = xlsxSheet.createRow(lastRowNum + 1);
                cell = row.createCell(0);
                cell.setCellValue(column);
                cell.setCellStyle(rowCellStyle);
                cell = row.createCell(1);
                // A count of exactly 1 shows "true", and any other count, such as 0 or 2, shows
                // "false".
                if (StringUtils.equals("duplicate_truefalse_aggregation", counter)) {
                    cell.setCellValue(count == 1 ? "true" : "false");
                } else {
                    cell.setCellValue(count);
                }
                cell.setCellStyle(rowCellStyle);
                // This condition matches the header: column 2 is created only for counters whose
                // header has "Value(s)".
                if (!StringUtils.equals("duplicate_truefalse_aggregation", counter) && !StringUtils.equals("is_blank", counter)) {
                    cell = row.createCell(2);
                    // Values are looked up only when the count is above zero. With no stored
                    // values the join result is empty and the cell stays blank.
                    if (isDuplicateCounter && count > 0) {
                        List<String> resultList = RuleResultHelper.getDuplicateValue(regionPath, column);
                        String values = StringUtils.join(resultList.toArray(), ",");
                        if (StringUtils.isNotEmpty(values)) {
                            cell.setCellValue(values);
                        }
                    } else if (isNumeric && count > 0) {
                        // Only the exact names "numeric" and "notNumeric" reach here, unlike
                        // generateResultReport, which matches any name containing "numeric".
                        List valueSet = RuleResultHelper.getLineValue(regionPath, column, counter);
                        // no stored values for this column leaves the cell empty
                        String values = StringUtils.join(valueSet == null ? null : valueSet.toArray(), ",");
                        if (StringUtils.isNotEmpty(values)) {
                            cell.setCellValue(values);
                        }
                    }
                    cell.setCellStyle(valueColumnCellStyle);
                }
            }
            i++;
        }

    }

    /**
     * The indexed tab color, written as it is: POI 3.16's XSSFSheet.setTabColor(int) takes only
     * the indexes of IndexedColors.
     */
    private static void setTabColor(XSSFSheet sheet, int colorIndex) {
        // The sheet properties element is reused if present and created otherwise, before a tab
        // color is added to it.
        CTSheetPr pr = sheet.getCTWorksheet().getSheetPr();
        if (pr == null) {
            pr = sheet.getCTWorksheet().addNewSheetPr();
        }
        // Each call adds a new tabColor element; every sheet here is colored exactly once.
        pr.addNewTabColor().setIndexed(colorIndex);
    }

    /**
     * The header style has a sea-green solid fill, thin borders on all sides, centered text and a
     * 15-point Calibri font.
     */
    private static XSSFCellStyle createCellStyleHeader(XSSFWorkbook workBook) {
        XSSFCellStyle cellStyle = workBook.createCellStyle();
        cellStyle.setFillForegroundColor(IndexedColors.SEA_GREEN.getIndex());
        cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
        cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        XSSFFont fontHeader = workBook.createFont();
        fontHeader.setFontHeightInPoints((short) 15);
        fontHeader.setFontName("Calibri");
        cellStyle.setFont(fontHeader);
        return cellStyle;
    }

    /**
     * The row style matches the header style without the fill.
     */
    private static XSSFCellStyle createCellStyleRow(XSSFWorkbook workBook) {
        XSSFCellStyle cellStyle = workBook.createCellStyle();
        cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
        cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        XSSFFont fontHeader = workBook.createFont();
        fontHeader.setFontHeightInPoints((short) 15);
        fontHeader.setFontName("Calibri");
        cellStyle.setFont(fontHeader);
        return cellStyle;
    }

    /**
     * The value column style matches the row style but is left-aligned, suiting long comma-joined
     * value lists.
     */
    private static XSSFCellStyle createCellStyleValueColumn(XSSFWorkbook workBook) {
        XSSFCellStyle cellStyle = workBook.createCellStyle();
        cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
        cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        cellStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
        XSSFFont fontHeader = workBook.createFont();
        fontHeader.setFontHeightInPoints((short) 15);
        fontHeader.setFontName("Calibri");
        cellStyle.setFont(fontHeader);
        return cellStyle;
    }

    /**
     * Known counter keys map to readable sheet names, and any other key is used unchanged as the
     * sheet name.
     */
    private static String convertSheetName(String counterName) {
        if (StringUtils.equals("is_blank", counterName)) {
            return "is blank";
        } else if (StringUtils.equals("numeric", counterName)) {
            return "is numeric";
        } else if (StringUtils.equals("notNumeric", counterName)) {
            return "not numeric";
        } else if (StringUtils.equals("checkFK", counterName)) {
            return "check foreign key";
        } else if (StringUtils.equals("duplicate_truefalse_aggregation", counterName)) {
            return "is duplicate";
        } else if (StringUtils.equals("duplicate_counter_aggregation", counterName)) {
            return "duplicate count";
        } else {
            return counterName;
        }
    }

    /**
     * The method reads a statistics record for the path and column, then detail records idx
     * 1..total. Each detail record holds a "value" list of JSON row strings. The column's value is
     * taken from each row, and at most 15 distinct values are returned, in HashSet order.
     */
    public static List<String> getDuplicateValue(String path, String column) {
        // Lookup uses the built JSON text as the key, so changing any appended field changes which
        // record is read.
        String statKey = JsonObject.create().append("path", path).append("recType", "groupStatics").append("ruleType", "duplicate_counter_aggregation").append("columns", column).toJson();
        String statValue = (String) RuleRegionHelper.getRuleRegion().get(statKey);
        Map statMap = JsonUtils.jsonToObject(statValue, Map.class);
        // "total" is stored as a string and parsed here. With a total of 0 the loop does not run
        // and an empty list is returned.
        int total = Integer.parseInt((String) statMap.get("total"));

        Set<String> set = new HashSet<>();
        // Detail record indexes are 1-based, so total = 3 reads idx "1", "2" and "3".
        for (int i = 1; i <= total; i++) {
            String detailKey = JsonObject.create().append("path", path).append("recType", "groupDetails").append("ruleType", "duplicate_counter_aggregation").append("columns", column)
                    .append("idx", "" + i).toJson();
            String detailValue = (String) RuleRegionHelper.getRuleRegion().get(detailKey);
            Map detailMap = JsonUtils.jsonToObject(detailValue, Map.class);
            // Each item is a JSON object in text form; only the named column's value is kept, and
            // rows without it are skipped.
            ArrayList valueList = (ArrayList) detailMap.get("value");
            for (Iterator it = valueList.iterator(); it.hasNext(); ) {
                String item = (String) it.next();
                Map itemMap = JsonUtils.jsonToObject(item, Map.class);
                String value = (String) itemMap.get(column);
                if (value != null) {
                    // When 15 values are held and a new one appears, the 15 are returned with
                    // "..." appended, 16 entries in all. Repeats of known values do not trigger
                    // this cutoff.
                    if (set.size() == 15 && !set.contains(value)) {
                        List<String> resultList = new ArrayList<>(set);
                        resultList.add("...");
                        return resultList;
                    }
                    set.add(value);
                }

            }
        }
        // When the loop ends without reaching the cutoff, every distinct value found is returned,
        // up to 15.
        return new ArrayList<>(set);
    }

    /**
     * This reads the stored value list for one column and rule type under recType "values".
     */
    private static List getLineValue(String path, String column, String ruleType) {
        String key = JsonObject.create().append("path", path).append("columns", column).append("ruleType", ruleType).append("recType", "values").toJson();
        String values = (String) RuleRegionHelper.getRuleRegion().get(key);
        Map map = JsonUtils.jsonToObject(values, Map.class);
        // If the parsed map is null, the result is null, and callers treat that as no values.
        if (map != null) {
            ArrayList valueList = (ArrayList) map.get("values");
            return valueList;
        }
        return null;
    }

    /**
     * Columns without stored values get an empty list, so each requested column appears in the
     * result. A null or empty set gives null instead of an empty map.
     */
    private static Map getLineValues(String path, Set<String> columnSet, String ruleType) {
        Map<String, List> columnValue = new HashMap<>();
        // Both null and empty sets fall through to return null.
        if (columnSet != null && columnSet.size() > 0) {
            for (String column : columnSet) {
                List value = getLineValue(path, column, ruleType);
                if (value != null) {
                    columnValue.put(column, value);
                } else {
                    columnValue.put(column, new ArrayList<>());
                }
            }
            return columnValue;
        }
        return null;
    }

    /**
     * The result JSON holds "result", "totalCount", every counter's column-to-count map under its
     * own name, and a "Values" map with per-counter, per-column value lists.
     */
    public static String generateResultReport(String regionPath) {
        String result = RuleRegionHelper.getRunStatus(regionPath);
        Map valueMap = JsonUtils.jsonToObject(result, Map.class);
        // As in createReportSheet, "results" is a JSON string nested inside the run status and
        // needs its own parse.
        String results = (String) valueMap.get("results");
        Map resultsMap = JsonUtils.jsonToObject(results, Map.class);
        String status = (String) resultsMap.get("result");
        Object totalCount = resultsMap.get("totalCount");
        Map<String, Object> reportMap = new HashMap<>();
        reportMap.put("result", status);
        reportMap.put("totalCount", totalCount);
        Map<String, Map> countersMap = (Map) resultsMap.get("counters");
        // The first pass copies counts into the report and records each counter's column names.
        // The second pass fetches values for those columns.
        Iterator it = countersMap.entrySet().iterator();
        Map<String, Set<String>> columnsMap = new HashMap<>();
        while (it.hasNext()) {
            Entry<String, Map> entry = (Map.Entry) it.next();
            String counter = entry.getKey();
            Map counterValue = entry.getValue();
            reportMap.put(counter, counterValue);
            columnsMap.put(counter, counterValue.keySet());
        }
        Map<String, Map> counterValueMap = new HashMap<>();
        for (it = columnsMap.entrySet().iterator(); it.hasNext(); ) {
            Entry<String, Set> entry = (Map.Entry) it.next();
            String counter = entry.getKey();
            Set<String> columns = entry.getValue();
            // Case-insensitive matching here covers both "numeric" and "notNumeric". Counters
            // matching neither branch get no entry under "Values".
            if (StringUtils.equals("duplicate_counter_aggregation", counter)) {
                Map values = getDuplicateValues(regionPath, columns);
                counterValueMap.put(counter, values);
            } else if (StringUtils.containsIgnoreCase(counter, "numeric")) {
                Map values = getLineValues(regionPath, columns, counter);
                counterValueMap.put(counter, values);
            }
        }
        // The nested value lists are stored under "Values", beside the counter entries.
        reportMap.put("Values", counterValueMap);
        return JsonUtils.objectToJson(reportMap);
    }

    /**
     * A null set gives an empty map. Otherwise each column maps to at most 16 entries from
     * getDuplicateValue.
     */
    public static Map<String, List<String>> getDuplicateValues(String regionPath, Set<String> columnSet) {
        Map<String, List<String>> map = new HashMap<>();
        if (columnSet == null) {
            return map;
        }
        for (String column : columnSet) {
            List<String> valueList = getDuplicateValue(regionPath, column);
            map.put(column, valueList);
        }
        return map;
    }

    /**
     * The report is stored in the rule region under a key of the path plus recType "ruleReport",
     * replacing any earlier report for that path.
     */
    public static void saveReport(String regionPath) {
        String report = generateResultReport(regionPath);
        String key = JsonObject.create().append("path", regionPath).append("recType", "ruleReport").toJson();
        RuleRegionHelper.getRuleRegion().put(key, report);
    }

    /**
     * This reads back the JSON text saveReport stored, using a key built from the same fields.
     */
    public static String getReport(String regionPath) {
        String key = JsonObject.create().append("path", regionPath).append("recType", "ruleReport").toJson();
        String value = (String) RuleRegionHelper.getRuleRegion().get(key);
        return value;
    }
}
