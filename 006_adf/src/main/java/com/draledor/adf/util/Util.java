package com.draledor.adf.util;

public class Util {

	/**
	 * Sleeps the given milliseconds; an interrupt only ends the sleep early.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
