/*
 * Drains rows from CurationCache.getWriteQueue() for one region path and writes them out in chunks
 * once started. A StartWriter message hands startit to a single background thread, which feeds
 * each row to a BufferViewDataWriter. Chunks flagged as failed data are appended to a delimited
 * file by ChunkFailedWriteTask, and normal chunks that reach wirteChunkBatch rows are written by
 * ChunkWriteTask on a fixed pool. An empty map on the queue ends the run: leftover chunks are
 * written on the loop thread, pool futures still pending are awaited, and the parent receives
 * WriteCompleted. postStop sets the exit flag and shuts both executors down.
 */
package com.draledor.adf.curation.actors.rdd;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.japi.Creator;

import com.draledor.adf.connector.adf.function.PdxKValue;
import com.draledor.adf.connector.adf.function.WriteChunk;
import com.draledor.adf.curation.BufferViewDataWriter;
import com.draledor.adf.curation.CurationCache;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.curation.RegionDefinition;
import com.draledor.adf.curation.RegionRuntimeInfo;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.support.system.WorkPathHelper;
import com.draledor.adf.grid.utils.DateUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.file.FlatFileItemWriter;
import org.springframework.batch.item.file.transform.DelimitedLineAggregator;
import org.springframework.batch.item.file.transform.FieldExtractor;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class ViewWriterActor extends AdfAbstractActor {

	// which view path to write
	private final String regionPath;
	private final CurationContext context;

	private ThreadPoolExecutor executor;

	private ExecutorService mainExecutor;

	/**
	 * Incremented once for each chunk a pool task writes successfully.
	 */
	private AtomicLong totalCost;

	/**
	 * Futures of submitted pool tasks keyed by task index. A task removes its own entry on
	 * success, so at the final wait the map holds only unfinished or failed tasks.
	 */
	private Map<Integer, Future> runningTask;

	private ChunkFailedWriteTask failedWriteTask;

	public static Props props(String viewPath, CurationContext definition) {
		return Props.create(ViewWriterActor.class, (Creator<ViewWriterActor> & Serializable) () -> {
			return new ViewWriterActor(viewPath, definition);
		});
	}

	public static class StartWriter {
	}

	public static class StopWriter {
	}

	public static class WriteCompleted {
	}

	/**
	 * Runs as a Runnable on the pool, with its fields set by the loop before submit. An exception
	 * is logged and rethrown, which leaves the entry in runningTask, so the failure comes back
	 * from future.get during the final wait.
	 */
	class ChunkWriteTask extends Thread {
		WriteChunk chunk;
		HashSet<Integer> filters;
		Integer taskIndex;

		public void run() {
			try {
				long startTime = System.currentTimeMillis();
				int bytes = CurationUtils.writeDataChunk(regionPath, filters, chunk);
				totalCost.incrementAndGet();
				long cost = System.currentTimeMillis() - startTime;
				context.curationStatus.writeComputed(chunk.getkValueList().size(), cost, bytes);
				runningTask.remove(taskIndex);
			} catch (Exception e) {
				LogUtil.getCoreLog().error("Exception when write data to view :{} mainPath:{}", context.viewPath,
						regionPath, e);
				throw new ADFException(
						"Exception when write data to view :" + context.viewPath + " mainPath:" + regionPath, e);

			}
		}

	}

	/**
	 * Opens a timestamped FailData_ file under the view's work path only on the first failed
	 * chunk, so no file is created when none arrives.
	 */
	class ChunkFailedWriteTask {

		String viewPath;
		FlatFileItemWriter itemWriter;
		boolean headeWrited = false;

		public ChunkFailedWriteTask(String viewPath) {
			this.viewPath = viewPath;
		}

		/**
		 * Synchronized and guarded by the flag so the file is opened at most once.
		 */
		public synchronized void init() {
			if (headeWrited)
				return;

			File f = WorkPathHelper.verifyWorkPath(viewPath);
			String prefix = DateUtil.format(new Date(), "yyyy_MM_dd_HH_mm_ss_SSS");
			File fn = new File(f, "FailData_" + prefix);
			Resource resource = new FileSystemResource(fn);
			LogUtil.getCoreLog().info("Validation data write to file:{}", fn);
			itemWriter = new FlatFileItemWriter();
			itemWriter.setAppendAllowed(true);
			itemWriter.setEncoding("iso-8859-1");
			DelimitedLineAggregator aggregator = new DelimitedLineAggregator();
			// Each written item is a row array; returning it unchanged lets the aggregator join
			// its elements with its default comma delimiter.
			aggregator.setFieldExtractor(new FieldExtractor() {
				@Override
				public Object[] extract(Object item) {
					return (Object[]) item;
				}
			});
			itemWriter.setLineAggregator(aggregator);
			itemWriter.setSaveState(false);
			itemWriter.setTransactional(false);
			itemWriter.setResource(resource);
			itemWriter.open(new ExecutionContext());
		}

		public void close() {
			if (itemWriter != null)
				itemWriter.close();
		}

		public void writeChunk(WriteChunk chunk) {
			try {
				List list = new ArrayList();
				// The first chunk also writes its column names as a header line ahead of its rows;
				// the flag is set after init, so later chunks add rows only.
				if (headeWrited == false) {
					this.init();
					headeWrited = true;
					list.add(chunk.getColumns());
				}
				long startTime = System.currentTimeMillis();
				for (PdxKValue<String, Object[]> pk : chunk.getkValueList()) {
					list.add(pk.value);
				}
				itemWriter.write(list);
				context.curationStatus.failWriteComputed(chunk.getkValueList().size(),
						System.currentTimeMillis() - startTime);
			} catch (Exception e) {
				// Errors are logged and swallowed, so a bad failed-data chunk does not stop the
				// main loop.
				LogUtil.getCoreLog().error("", e);
			}
		}
	}

	/**
	 * Volatile because postStop sets it on the actor thread while startit reads it on the loop
	 * thread.
	 */
	private volatile boolean _exit_flag = false;

	private ActorRef parentRef;

	/**
	 * 
	 * @param regionPath
	 *            The region path to write
	 * @param context
	 */
	public ViewWriterActor(String regionPath, CurationContext context) {
		this.regionPath = regionPath;
		this.context = context;
		totalCost = new AtomicLong(0);
		runningTask = new ConcurrentHashMap<>();
		failedWriteTask = new ChunkFailedWriteTask(context.viewPath);
		// One dedicated thread runs the whole polling loop so the actor's message thread is not
		// blocked by it.
		mainExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(@NotNull Runnable r) {
				Thread t = new Thread(r);
				t.setName("ViewWriterActor-main-" + System.currentTimeMillis());
				return t;
			}
		});
	}

	private void onStartWriter(StartWriter cmd) {
		// The parent is captured here, on the actor thread, because the loop runs on another
		// thread and needs it to send WriteCompleted.
		parentRef = context().parent();
		mainExecutor.submit(new Runnable() {
			@Override
			public void run() {
				ViewWriterActor.this.startit();
			}
		});
	}

	private void startit() {
		LogUtil.getCoreLog().info("ViewWriterActor start for path:{} context:{}", regionPath, (context != null));
		long startTime = System.currentTimeMillis();
		// Pool size is twice the available processors, for example 16 threads on 8 cores.
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
		BufferViewDataWriter bmw = new BufferViewDataWriter();
		RegionRuntimeInfo rri = context.getRegionRuntimeInfo(regionPath);
		RegionDefinition def = context.getRegionPathDefinition(regionPath);
		bmw.init(rri, def);
		int taskIndex = 0;
		int writeCount = 0;
		do {
			try {
				// Polls with a timeout, so postStop's exit flag is seen while no row arrives.
				Map<String, Object> map = CurationCache.getWriteQueue().poll(500, TimeUnit.MILLISECONDS);
				LogUtil.getCoreLog().debug("while llop start for path:{} context:{} flag:{}", regionPath,
						(context != null), _exit_flag);

				if (map != null) {
					// An empty map is the end marker: remaining partial chunks are written
					// synchronously on this thread, then the loop exits.
					if (map.size() == 0) {
						_exit_flag = true;
						LogUtil.getCoreLog().info("Write last data chunk for:{}", regionPath);
						bmw.leftChunks().forEachRemaining((entry) -> {
							final long chunkStart = System.currentTimeMillis();
							int byteSize = CurationUtils.writeDataChunk(regionPath, bmw.getFilters(entry.getKey()),
									entry.getValue());
							context.curationStatus.writeComputed(entry.getValue().getkValueList().size(),
									System.currentTimeMillis() - chunkStart, byteSize);
						});
						break;
					}
					context.curationStatus.takedSize.incrementAndGet();
					writeCount++;
					List<WriteChunk> chunks = bmw.addRow(map);
					for (WriteChunk chunk : chunks) {
						if (chunk != null) {
							// Failed chunks are written inline. Normal chunks go to the pool only
							// once they hold at least wirteChunkBatch rows; smaller returned
							// chunks are not written here.
							if (chunk.failedData == true) {
								failedWriteTask.writeChunk(chunk.reset());
							} else if (chunk.getkValueList().size() >= context.wirteChunkBatch) {
								ChunkWriteTask task = new ChunkWriteTask();
								// Each task gets a unique increasing index, used as its key in
								// runningTask.
								task.taskIndex = taskIndex++;
								task.chunk = chunk.reset();
								task.filters = bmw.getFilters(chunk.server);
								Future future = executor.submit(task);
								runningTask.put(task.taskIndex, future);
							}
						}
					}
				}
			} catch (Exception e) {
				// An error on one row is only logged; the loop keeps polling until the exit flag
				// is set.
				LogUtil.getCoreLog().warn("Error when write data,but we continue to finish curation.", e);
			}
		} while (!_exit_flag);
		failedWriteTask.close();

		// waiting for complete then exit current actor
		if (executor != null) {
			// Blocks on each task still listed until it finishes; failures are logged, not
			// rethrown, and the pool is shut down afterwards.
			runningTask.values().forEach((future) -> {
				try {
					future.get();
				} catch (Exception e1) {
					LogUtil.getCoreLog().error("Write error:", e1);
				}
			});
			executor.shutdownNow();
			executor = null;
			LogUtil.getCoreLog().info("ViewWriterActor complete count:{} cost:{}", writeCount,
					(System.currentTimeMillis() - startTime));
			parentRef.tell(new WriteCompleted(), ActorRef.noSender());
		} else {
			// Reached when postStop has already nulled the pool; no WriteCompleted is sent in that
			// case.
			LogUtil.getCoreLog().warn("ViewWriterActor closed unmormal.");
		}
	}

	@Override
	public Receive createReceive() {
		return receiveBuilder().match(StartWriter.class, msg -> this.onStartWriter(msg)).build();
	}

	@Override
	public void postStop() throws Exception {
		LogUtil.getCoreLog().info("View writer stopped, executor {}", executor != null);
		// Setting the flag lets the loop end within one poll timeout even without the end marker;
		// shutdownNow then interrupts the loop thread and the pool threads.
		_exit_flag = true;
		if (mainExecutor != null) {
			LogUtil.getCoreLog().info("Shutdown main write thread");
			mainExecutor.shutdownNow();
		}
		if (executor != null) {
			LogUtil.getCoreLog().info("Shutdown write thread");
			executor.shutdownNow();
			executor = null;
		}
	}
}
