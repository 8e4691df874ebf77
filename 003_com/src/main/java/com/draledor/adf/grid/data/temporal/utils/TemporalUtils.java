package com.draledor.adf.grid.data.temporal.utils;

import java.util.concurrent.atomic.AtomicLong;

public class TemporalUtils {

	private static final AtomicLong LAST = new AtomicLong();

	/**
	 * The current time in milliseconds as a written time: it never repeats or goes back on this
	 * member, so two writes of one entity here are always ordered.
	 */
	public static long now() {
		long now = System.currentTimeMillis();
		return LAST.updateAndGet(last -> now > last ? now : last + 1);
	}
}
