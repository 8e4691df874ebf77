package com.draledor.adf.grid.utils;

/**
 * Column names of imported rows: the names the loader is given (key and column lists) and the
 * labels a JDBC result set gives go through the same parsing, so both name a row's fields alike.
 */
public class ImportUtils {

	/**
	 * The column name without surrounding blanks and without a qualifier: " t.id " gives "id",
	 * "name" stays "name". Null stays null.
	 */
	public static String parseColumn(String column) {
		if (column == null) {
			return null;
		}
		String name = column.trim();
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			name = name.substring(dot + 1);
		}
		return name;
	}

	/**
	 * parseColumn of each name, in the same order; null gives null.
	 */
	public static String[] parseColumns(String[] columns) {
		if (columns == null) {
			return null;
		}
		String[] names = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			names[i] = parseColumn(columns[i]);
		}
		return names;
	}
}
