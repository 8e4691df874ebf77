package com.draledor.adf.grid.perf;

import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Operation timings of this member, per category and operation, since it started.
 */
public class PerfStatManager {

	private static final ConcurrentHashMap<String, OperationStatItem> ITEMS = new ConcurrentHashMap<String, OperationStatItem>();

	/**
	 * Records one run of the operation that started at startTime (milliseconds) and ends now.
	 */
	public static void record(String category, String operation, long startTime) {
		long time = System.currentTimeMillis() - startTime;
		ITEMS.computeIfAbsent(category + "." + operation, k -> new OperationStatItem(category, operation)).add(time);
	}

	/**
	 * A copy of the current timings.
	 */
	public static List<OperationStatItem> getStatItems() {
		List<OperationStatItem> list = new ArrayList<OperationStatItem>();
		for (OperationStatItem item : ITEMS.values()) {
			list.add(item.copy());
		}
		return list;
	}

	public static void dump() {
		for (OperationStatItem item : getStatItems()) {
			LogUtil.getCoreLog().info("Perf stat: {}", item);
		}
	}
}
