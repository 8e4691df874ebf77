/*
 * Builds the first and last lines of an export file for ADFStreamWriter. customizeHeader and
 * customizeFooter pick the layout. A matching OTC name gives a fixed comma-separated record
 * stamped with fileNameDate, and the footer also carries recordCount. Any other name gives a
 * header of delimited column names and an empty footer. The writer sets fileNameDate when it opens
 * a file and recordCount just before it closes, then clears both, so one instance is reused across
 * files.
 */
package com.draledor.adf.springxd.commonDataExport.transformer;

import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomizeHeaderFooter {
	Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final String OTC_DELIMITER = ",";
	private static final String OTC_DATETIME_FORMATE = "yyyyMMddHHmmss";
	private static final String OTC_DATE_FORMATE = "yyyyMMdd";
	private static final String OTC_TIME_FORMATE = "HH:mm";

	private static final String OTC_CUSTOMIZE_HEADER = "otcProductInterfaceHeader";
	private static final String OTC_CUSTOMIZE_FOOTER = "otcProductInterfaceFooter";

	/**
	 * The value getHeader switches on; it must be set before getHeader, because a switch on a null
	 * String throws NullPointerException.
	 */
	private String customizeHeader;
	private String customizeFooter;
	private String fileDelimiter;
	/**
	 * Comma-split column list; when unset it is filled lazily from the first record and then
	 * reused by every later header.
	 */
	private List<String> sequenceColumns;
	/**
	 * When non-empty, replaces sequenceColumns as the header text, so columns can be renamed
	 * without reading the record.
	 */
	private List<String> aliasColumns = new ArrayList<String>();

	private Date fileNameDate;
	// Footer Line
	private Long recordCount;

	public String getHeader(Object obj) {
		logger.info(" CustomizeHeaderFooter getHeader Start");
		String headerLine = "";
		switch (customizeHeader) {
		case OTC_CUSTOMIZE_HEADER:
			headerLine = getOTCProductInterfaceHeader();
			break;
		default:
			headerLine = getDefaultHeader(obj);
			break;
		}
		logger.info(" CustomizeHeaderFooter getHeader End");
		return headerLine;
	}

	public String getFooter() {
		logger.info(" CustomizeHeaderFooter getFooter Start");
		String footerLine = "";
		switch (customizeFooter) {
		case OTC_CUSTOMIZE_FOOTER:
			footerLine = getOTCProductInterfaceFooter();
			break;
		default:
			break;
		}
		logger.info(" CustomizeHeaderFooter getFooter End");
		return footerLine;
	}

	private String getDefaultHeader(Object obj) {
		logger.info(" CustomizeHeaderFooter getDefaultHeader Start");
		StringBuilder builder = new StringBuilder();

		// Derives the columns by converting the PDX record to JSON and back to a Map; the list is
		// stored in the field, so later files reuse the same names.
		if (sequenceColumns == null || sequenceColumns.size() == 0) {
			@SuppressWarnings("unchecked")
			Map<String, Object> pMap = (Map<String, Object>) JsonUtils.jsonToObject(PdxUtils.toJson(obj), Map.class);
			sequenceColumns = new ArrayList<String>(pMap.keySet());
		}
		Iterator<String> it = null;
		// A null or empty alias list falls back to sequenceColumns.
		if (aliasColumns == null || aliasColumns.size() == 0)
			it = sequenceColumns.iterator();
		else
			it = aliasColumns.iterator();

		int i = 0;
		while (it.hasNext()) {
			String value = it.next();
			// A column name containing the delimiter has it quoted; with "," the name a,b is
			// written as a","b.
			if (value != null && value.contains(fileDelimiter))
				value = value.replace(fileDelimiter, "\"" + fileDelimiter + "\"");
			if (0 == i) {
				i++;
				builder.append(value);
				continue;
			}
			builder.append(fileDelimiter).append(value);

		}
		logger.info(" CustomizeHeaderFooter getDefaultHeader End");
		return builder.toString();
	}

	/**
	 * Yields TRNH,<yyyyMMddHHmmss>,TXT,,<yyyyMMdd>,<HH:mm>,,EDG, with an empty field wherever one
	 * step ends with a comma and the next starts with one; all three stamps come from the same
	 * fileNameDate, so it must be set first.
	 */
	private String getOTCProductInterfaceHeader() {
		StringBuilder headerLine = new StringBuilder("");
		// Header Identifier: 'TRNH'
		headerLine.append("TRNH");
		// File Creation Date/time Stamp (14 char): yyyyMMddHHmmss, 24 hours
		SimpleDateFormat sdf = new SimpleDateFormat(OTC_DATETIME_FORMATE);
		headerLine.append(OTC_DELIMITER).append(sdf.format(getFileNameDate()));
		// File Type: TXT
		headerLine.append(OTC_DELIMITER).append("TXT").append(OTC_DELIMITER);
		// File Record Date (8 char)
		SimpleDateFormat sdfRecorDate = new SimpleDateFormat(OTC_DATE_FORMATE);
		headerLine.append(OTC_DELIMITER).append(sdfRecorDate.format(getFileNameDate()));
		// File Record Time (5 char): HH:mm
		SimpleDateFormat sdfRecorTime = new SimpleDateFormat(OTC_TIME_FORMATE);
		headerLine.append(OTC_DELIMITER).append(sdfRecorTime.format(getFileNameDate())).append(OTC_DELIMITER);
		// File Recipient Id
		headerLine.append(OTC_DELIMITER).append("EDG").append(OTC_DELIMITER);
		return headerLine.toString();
	}

	/**
	 * Yields TRLR,<yyyyMMddHHmmss>,<recordCount>,1; recordCount is appended as is, so an unset
	 * count prints null.
	 */
	private String getOTCProductInterfaceFooter() {
		StringBuilder footerLine = new StringBuilder("");
		// Trailer Identifier: 'TRLR'
		footerLine.append("TRLR");
		// File Creation Date/time Stamp (14 char): yyyyMMddHHmmss, 24 hours
		SimpleDateFormat sdf = new SimpleDateFormat(OTC_DATETIME_FORMATE);
		footerLine.append(OTC_DELIMITER).append(sdf.format(getFileNameDate()));
		// File Total Record Count: count of detail records
		footerLine.append(OTC_DELIMITER).append(getRecordCount());
		// File Batch Count: '1'
		footerLine.append(OTC_DELIMITER).append("1");
		return footerLine.toString();
	}

	public String getCustomizeHeader() {
		return customizeHeader;
	}

	public void setCustomizeHeader(String customizeHeader) {
		this.customizeHeader = customizeHeader;
	}

	public String getCustomizeFooter() {
		return customizeFooter;
	}

	public void setCustomizeFooter(String customizeFooter) {
		this.customizeFooter = customizeFooter;
	}

	public String getFileDelimiter() {
		return fileDelimiter;
	}

	public void setFileDelimiter(String fileDelimiter) {
		this.fileDelimiter = fileDelimiter;
	}

	public List<String> getSequenceColumns() {
		return sequenceColumns;
	}

	/**
	 * StringUtils.split drops empty tokens, so "a,,b" gives [a, b]; Arrays.asList returns a
	 * fixed-size list.
	 */
	public void setSequenceColumns(String sequenceColumns) {
		String columns[] = StringUtils.split(sequenceColumns, ",");
		this.sequenceColumns = Arrays.asList(columns);
	}

	public List<String> getAliasColumns() {
		return aliasColumns;
	}

	public void setAliasColumns(String aliasColumns) {
		String columns[] = StringUtils.split(aliasColumns, ",");
		this.aliasColumns = Arrays.asList(columns);
	}

	public Date getFileNameDate() {
		return fileNameDate;
	}

	public void setFileNameDate(Date fileNameDate) {
		this.fileNameDate = fileNameDate;
	}

	public Long getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(Long recordCount) {
		this.recordCount = recordCount;
	}
}
