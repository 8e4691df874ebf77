package com.draledor.adf.grid.utils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes rows of a fixed column list to a tab separated file (UTF-8), one row a line, values in
 * the order of the columns; a missing or null value is written as an empty field. With writeHeader
 * the column names are written as the first line (the export writes them alone to a *_head.tsv
 * file and the rows without them to the data file).
 */
public class CSVWriter {

	private static final String DELIMITER = "\t";
	private static final String NEW_LINE = "\n";

	private final String[] header;
	private final Writer writer;

	public CSVWriter(String fileName, String[] header) throws IOException {
		this(fileName, header, false);
	}

	public CSVWriter(String fileName, String[] header, boolean writeHeader) throws IOException {
		this.header = header;
		this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8));
		if (writeHeader) {
			writeLine(header);
		}
	}

	/**
	 * Writes the row's values of the columns, column name to value.
	 */
	public void write(Map<String, ?> row) throws IOException {
		String[] values = new String[header.length];
		for (int i = 0; i < header.length; i++) {
			Object value = row.get(header[i]);
			values[i] = value == null ? "" : String.valueOf(value);
		}
		writeLine(values);
	}

	public void close() throws IOException {
		writer.close();
	}

	private void writeLine(String[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				writer.write(DELIMITER);
			}
			writer.write(values[i].replaceAll("[\\t\\r\\n]", " "));
		}
		writer.write(NEW_LINE);
	}
}
