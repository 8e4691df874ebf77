/*
 * A Spring Batch writer that streams each item as one text line into a file it creates on open.
 * Items pass through textConversion, and each file gets one header from customizeHeaderFooter
 * before the first item. On close, the accumulated item count goes to customizeHeaderFooter to
 * build an optional footer. The file is then closed and the counters and dates are reset, so the
 * same instance can run open, write and close again. customizeHeaderFooter and textConversion must
 * be set before use.
 */
package com.draledor.adf.springxd.commonDataExport.writer;

import com.draledor.adf.springxd.commonDataExport.transformer.CustomizeHeaderFooter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.ItemStreamWriter;

public class ADFStreamWriter implements ItemStreamWriter<Object> {
	Logger logger = LoggerFactory.getLogger(this.getClass());

	private Writer fileWriter;
	private String filePath;
	private String fileName;
	private String fileType;
	private String fileDelimiter;
	private Function<Object, String> textConversion;
	private String fileNameDateFormat;
	/**
	 * The platform line separator, a newline when the property is absent; it is appended after
	 * every line, header and footer included.
	 */
	private static final String newline = System.getProperty("line.separator", "\n");
	private Charset charset = StandardCharsets.UTF_8;
	/**
	 * Guards the one-time header write when write is called from several threads; hasTitle marks
	 * that the header step is done for the current file.
	 */
	private Lock titleLock = new ReentrantLock();
	private boolean hasTitle = false;

	private List<String> sequenceColumns;
	private List<String> aliasColumns = new ArrayList<String>();
	
	/**
	 * When false, the header step is skipped but hasTitle is still set, so the step is not
	 * retried.
	 */
	private boolean writerHeaderFlag = true;
	private CustomizeHeaderFooter customizeHeaderFooter;
	
	private AtomicLong recordCount = new AtomicLong(0L);
	

	@Override
	public void open(ExecutionContext executionContext) throws ItemStreamException {
		logger.info(" ADFStreamWriter open ");
		// If the file cannot be created, the error is logged and open fails with an
		// ItemStreamException.
		createFile();
	}

	private void createFile() {
		logger.info(" ADFStreamWriter createFile ");
		try {
			StringBuilder filePathName = new StringBuilder();
			// The path is filePath, separator, fileName, an optional date stamp and the extension:
			// /out, export, yyyyMMdd and csv give /out/export<yyyyMMdd>.csv.
			filePathName.append(filePath).append(File.separator).append(fileName);

			if (fileNameDateFormat != null) {
				SimpleDateFormat sdf = new SimpleDateFormat(fileNameDateFormat);
				//Current Date
				Date currentDate =  Calendar.getInstance().getTime() ;
				// The header and footer stamps use this same date, so the file name and its
				// content agree.
				customizeHeaderFooter.setFileNameDate(currentDate);
				filePathName.append(sdf.format(currentDate));
			}
			filePathName.append(".").append(fileType);

			// A new FileOutputStream replaces any existing file of that name.
			fileWriter = new OutputStreamWriter(new FileOutputStream(filePathName.toString()), charset);
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
			throw new ItemStreamException(e.getMessage(), e);
		}
	}

	@Override
	public void update(ExecutionContext executionContext) throws ItemStreamException {
	}

	@Override
	public void close() throws ItemStreamException {
		logger.info(" ADFStreamWriter close");
		closeFile();
	}

	private void closeFile() {
		logger.info(" ADFStreamWriter closeFile ");
		// The footer needs the final count, so it is pushed before getFooter; a blank footer
		// writes nothing.
		customizeHeaderFooter.setRecordCount(recordCount.get());
		String footerLine = customizeHeaderFooter.getFooter();
		if (StringUtils.isNotBlank(footerLine))
			try {
				writeline(footerLine);
			} catch (Exception e) {
				logger.error(" ADFStreamWriter closeFile Exception {}",e.getMessage());
			}
		
		try {
			if (fileWriter != null)
				fileWriter.close();
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		// Resetting lets the next open start a fresh count and write a new header.
		recordCount.set(0L);
		hasTitle = false;
		
		customizeHeaderFooter.setRecordCount(null);
		customizeHeaderFooter.setFileNameDate(null);
	}

	@Override
	public void write(List<? extends Object> items) throws Exception {
		for (Object obj : items) {
			writeFile(obj);
		}
		// The count is added atomically, so concurrent write calls do not lose counts.
		recordCount.addAndGet(items.size());
	}

	private void writeFile(Object obj) throws IOException {
		String line = "";

		// Checked outside the lock to skip locking after the first item, and again inside so that
		// only one thread writes the header.
		if (!hasTitle) {
			try {
				titleLock.lock();
				if (!hasTitle) {
					if (writerHeaderFlag) {
						// The header may read the first item's fields to derive the column names.
						line = getHeader(obj);
						writeline(line);
					}
					hasTitle = true;
				}
			} finally {
				titleLock.unlock();
			}
		}

		line = textConversion.apply(obj);
		writeline(line);
	}

	private void writeline(String line) throws IOException {
		// The line is encoded and decoded with the charset, then written with the line separator
		// appended.
		StringBuilder text = new StringBuilder(new String(line.getBytes(charset), charset));
		fileWriter.write(text.append(newline).toString());
	}

	private String getHeader(Object obj) {
		logger.info(" ADFStreamWriter getHeader Start");
		return customizeHeaderFooter.getHeader(obj);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Function<Object, String> getTextConversion() {
		return textConversion;
	}

	public void setTextConversion(Function<Object, String> textConversion) {
		this.textConversion = textConversion;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileNameDateFormat() {
		return fileNameDateFormat;
	}

	public void setFileNameDateFormat(String fileNameDateFormat) {
		this.fileNameDateFormat = fileNameDateFormat;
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

	public boolean isWriterHeaderFlag() {
		return writerHeaderFlag;
	}

	public void setWriterHeaderFlag(boolean writerHeaderFlag) {
		this.writerHeaderFlag = writerHeaderFlag;
	}

	public CustomizeHeaderFooter getCustomizeHeaderFooter() {
		return customizeHeaderFooter;
	}

	public void setCustomizeHeaderFooter(CustomizeHeaderFooter customizeHeaderFooter) {
		this.customizeHeaderFooter = customizeHeaderFooter;
	}
}
