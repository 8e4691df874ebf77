package nyla.solutions.global.io;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Stand-in for nyla.solutions.global.io.IO (no package registry serves that package); only the
 * members this project calls.
 */
public class IO {

	/**
	 * The files of the directory whose names match the wildcard pattern, where * stands for any
	 * text and ? for at most one character ("*.csv" matches "a.csv").
	 */
	public static File[] listFiles(File directory, String pattern) {
		String regex = pattern.replace("*", ".*").replace("?", ".?");
		final Pattern p = Pattern.compile(regex);
		return directory.listFiles((dir, name) -> p.matcher(name).matches());
	}

	/**
	 * The files of the directory.
	 */
	public static File[] listFiles(String location) {
		return new File(location).listFiles();
	}
}
