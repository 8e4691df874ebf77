package com.draledor.adf.springxd.commonDataExport.domain;

import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Result collector of the reader's listData call. The rows the servers send, one by one or in
 * blocks (collections), go into a bounded queue as JSON texts (a PDX row is turned into its JSON);
 * the reader drains the queue and stops once isEnd is true and the queue is empty. A full queue
 * makes the sender wait while the job runs; once the job is stopped (setJobRuning(false)) further
 * rows are dropped. An exception sent as a result is thrown to the caller.
 */
public class DataBlockQueueCollector implements ResultCollector<Object, BlockingQueue<Object>> {

	private static final int DEFAULT_QUEUE_SIZE = 10000;
	private static final long OFFER_WAIT_SECONDS = 5;

	private final BlockingQueue<Object> queue;
	private final String regionPath;
	private volatile boolean jobRuning = true;
	private volatile boolean end = false;

	/**
	 * @param queueSize
	 *            capacity of the queue; 0 or less gives 10000
	 * @param regionPath
	 *            the path read, for the log; may be null
	 */
	public DataBlockQueueCollector(int queueSize, String regionPath) {
		if (queueSize <= 0) {
			queueSize = DEFAULT_QUEUE_SIZE;
		}
		this.queue = new LinkedBlockingQueue<>(queueSize);
		this.regionPath = regionPath;
	}

	@Override
	public BlockingQueue<Object> getResult() throws FunctionException {
		return queue;
	}

	@Override
	public BlockingQueue<Object> getResult(long timeout, TimeUnit unit) throws FunctionException, InterruptedException {
		return queue;
	}

	@Override
	public void addResult(DistributedMember member, Object result) {
		if (result instanceof Throwable) {
			LogUtil.getCoreLog().error("listData of {} failed on member {}", regionPath, member, result);
			throw new ADFException(String.valueOf(member), (Throwable) result);
		}
		if (result instanceof Collection) {
			for (Object row : (Collection<?>) result) {
				put(row);
			}
		} else {
			put(result);
		}
	}

	private void put(Object row) {
		if (row == null) {
			return;
		}
		Object value = row instanceof PdxInstance ? PdxUtils.toJson(row) : row;
		try {
			while (jobRuning) {
				if (queue.offer(value, OFFER_WAIT_SECONDS, TimeUnit.SECONDS)) {
					return;
				}
				LogUtil.getCoreLog().info("queue full ({} rows) for {}, waiting for the reader", queue.size(), regionPath);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		LogUtil.getCoreLog().warn("job stopped, row of {} dropped", regionPath);
	}

	@Override
	public void endResults() {
		end = true;
	}

	@Override
	public void clearResults() {
	}

	public void setJobRuning(boolean jobRuning) {
		this.jobRuning = jobRuning;
	}

	public boolean isEnd() {
		return end;
	}
}
