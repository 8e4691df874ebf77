/*
 * Keeps per-path job statistics in static maps shared by the whole JVM: a running record count, a
 * list of collected records, and start and end timestamps. Everything is keyed by path. Callers
 * must set up a path with clearRecordCountsMap and clearRecordMap before adding to it, and must
 * call startJob and endJob before asking for the duration.
 */
package com.draledor.adf.springxd.job.util;

import com.draledor.adf.client.api.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XdDataUtils {

	private static Map<String, Long> recordCounts = new HashMap<String, Long>();
	private static Map<String, Date> startTime = new HashMap<String, Date>();
	private static Map<String, Date> endTime = new HashMap<String, Date>();
	private static Map<String, List<JsonObject>> recordList = new HashMap<String, List<JsonObject>>();

	/**
	 * Before clearRecordCountsMap runs for this path, get returns null and the unboxing throws
	 * NullPointerException.
	 */
	public static void addRecordCounts(String path, int count) {
		recordCounts.put(path, recordCounts.get(path) + count);

	}

	public static void clearRecordCountsMap(String path) {
		recordCounts.put(path, 0L);
	}

	/**
	 * Requires clearRecordMap for this path first; otherwise there is no list to add to.
	 */
	public static void addRecord(String path, JsonObject jo) {
		recordList.get(path).add(jo);

	}

	public static void clearRecordMap(String path) {
		recordList.put(path, new ArrayList<JsonObject>());
	}

	public static void startJob(String path) {
		startTime.put(path, new Date());
	}

	public static void endJob(String path) {
		endTime.put(path, new Date());
	}

	/**
	 * Milliseconds from startJob to endJob, e.g. a start at 1000 ms and an end at 3500 ms give
	 * 2500.
	 */
	public static long getJobDuration(String path) {
		return endTime.get(path).getTime() - startTime.get(path).getTime();
	}

	public static Date getStartTime(String path) {
		return startTime.get(path);
	}

	public static Date getEndTime(String path) {
		return endTime.get(path);
	}

	/**
	 * Unboxing throws NullPointerException for a path that was never cleared.
	 */
	public static long getRecordCounts(String path) {
		return recordCounts.get(path);
	}

	public static List<JsonObject> getRecordList(String path) {
		return recordList.get(path);
	}

}
