/*
 * Accumulates the run count and the total and longest durations of one category and operation.
 * PerfStatManager calls add after each run and hands out copy() snapshots. add and copy share this
 * object's lock, so a snapshot never mixes values from two runs.
 */
package com.draledor.adf.grid.perf;

import java.io.Serializable;

/**
 * Timing of one operation on this member: how many times it ran, and its total and longest
 * durations in milliseconds.
 */
public class OperationStatItem implements Serializable {

	private static final long serialVersionUID = -4466381502356000417L;

	private final String category;
	private final String operation;
	private long count;
	private long totalTime;
	private long maxTime;

	public OperationStatItem(String category, String operation) {
		this.category = category;
		this.operation = operation;
	}

	synchronized void add(long time) {
		count++;
		totalTime += time;
		if (time > maxTime) {
			maxTime = time;
		}
	}

	synchronized OperationStatItem copy() {
		OperationStatItem item = new OperationStatItem(category, operation);
		item.count = count;
		item.totalTime = totalTime;
		item.maxTime = maxTime;
		return item;
	}

	public String getCategory() {
		return category;
	}

	public String getOperation() {
		return operation;
	}

	public long getCount() {
		return count;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public long getMaxTime() {
		return maxTime;
	}

	@Override
	public String toString() {
		// The average uses integer division, so 10 ms over 3 runs shows avgTime=3ms; an item that
		// has never run shows 0 instead of dividing by zero.
		return category + "." + operation + " count=" + count + " totalTime=" + totalTime + "ms maxTime=" + maxTime
				+ "ms avgTime=" + (count == 0 ? 0 : totalTime / count) + "ms";
	}
}
