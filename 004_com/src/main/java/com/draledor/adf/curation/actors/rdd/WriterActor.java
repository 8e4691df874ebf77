/*
 * Drains the shared curation write queue for one view path on its own thread, packing result rows
 * into chunks with a WriteChunkBuilder and handing full chunks to a thread pool that writes them
 * to a region, to a Kafka topic, or to both. Rows the builder flags as failed go instead to a
 * delimited file under the view's work path. The actor's one message, RegionComputed, puts an
 * empty item on the queue, which the loop takes as the end marker. On that marker the loop flushes
 * the remaining chunks inline, waits on pending writes, sends the Kafka end message when enabled
 * and tells the parent WriteCompleted. preStart builds the pools and starts the loop, and postStop
 * sets the exit flag and shuts them down.
 */
package com.draledor.adf.curation.actors.rdd;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.japi.Creator;

import com.draledor.adf.connector.adf.function.PdxKValue;
import com.draledor.adf.connector.adf.function.WriteChunk;
import com.draledor.adf.curation.CurationCache;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.curation.NamedThreadFactory;
import com.draledor.adf.curation.RegionDefinition;
import com.draledor.adf.curation.RegionRuntimeInfo;
import com.draledor.adf.curation.logic.ViewResultItem;
import com.draledor.adf.curation.writer.KafkaWriter;
import com.draledor.adf.curation.writer.WriteChunkBuilder;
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
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.file.FlatFileItemWriter;
import org.springframework.batch.item.file.transform.DelimitedLineAggregator;
import org.springframework.batch.item.file.transform.FieldExtractor;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class WriterActor extends AdfAbstractActor {

	private final String viewPath;
	private final CurationContext context;
	private ThreadPoolExecutor executor;
	private ExecutorService mainExecutor;
	/**
	 * Incremented once for each region or Kafka chunk task that finishes without throwing.
	 */
	private AtomicLong totalCost;
	/**
	 * Pending futures keyed by task index. A task removes its own entry only on success, so a
	 * failed task stays here and its exception surfaces when the end of the loop calls get on it.
	 */
	private Map<Integer, Future> runningTask;
	private ChunkFailedWriteTask failedWriteTask;

	public static Props props(CurationContext definition) {
		// The lambda is cast to Creator and Serializable so Props can hold it; it captures the
		// context and builds the actor.
		return Props.create(WriterActor.class, (Creator & Serializable) () -> new WriterActor(definition));
	}

	/**
	 * Lazily opened sink for chunks the builder flags as failed; it is driven only from the writer
	 * loop thread.
	 */
	class ChunkFailedWriteTask {

		String viewPath;
		FlatFileItemWriter itemWriter;
		boolean headeWrited = false;
		String filePath;

		public ChunkFailedWriteTask(String viewPath) {
			this.viewPath = viewPath;
		}

		/**
		 * Opens the file once, named FailData_ plus the current time formatted by the pattern
		 * below, inside the verified work path. Each item is taken as an Object[] whose fields the
		 * aggregator joins with its default comma delimiter.
		 */
		public synchronized void init() {
			// open the issue logger.. this will be the file writer..
			if (headeWrited) {
				return;
			}

			File writeLoc = WorkPathHelper.verifyWorkPath(viewPath);

			String dateStr = DateUtil.format(new Date(), "yyyy_MM_dd_HH_mm_ss_SSS");

			File fileFile = new File(writeLoc, "FailData_" + dateStr);
			Resource resource = new FileSystemResource(fileFile);
			this.filePath = fileFile.getPath();
			LogUtil.getCoreLog().info("Validation data write to file:{}", fileFile);

			itemWriter = new FlatFileItemWriter();
			itemWriter.setAppendAllowed(true);
			itemWriter.setEncoding("iso-8859-1");
			DelimitedLineAggregator aggregator = new DelimitedLineAggregator();
			aggregator.setFieldExtractor(new FieldExtractor() {
				@Override
				public Object[] extract(Object item) {
					return (Object[]) item;
				}
			});

			itemWriter.setLineAggregator(aggregator);
			// With save state and transactions off, each write goes straight to the file instead
			// of being held until a transaction commits.
			itemWriter.setSaveState(false);
			itemWriter.setTransactional(false);
			itemWriter.setResource(resource);
			itemWriter.open(new ExecutionContext());
		}

		/**
		 * When no failed chunk ever arrived the writer is still null and nothing is closed.
		 */
		public void close() {
			if (itemWriter != null) {
				itemWriter.close();
			}
		}

		/**
		 * The first call opens the file and puts the chunk's column names ahead of its rows, so
		 * the header is written once and later calls add only row values. Errors are logged and
		 * swallowed so curation goes on, and the fail status is not updated for that chunk.
		 */
		public void writeChunk(WriteChunk chunk) {
			try {
				List list = new ArrayList();
				if (!headeWrited) {
					init();
					headeWrited = true;
					list.add(chunk.getColumns());
				}
				long startTime = System.currentTimeMillis();

				for (PdxKValue<String, Object[]> pair : chunk.getkValueList()) {
					list.add(pair.value);
				}
				itemWriter.write(list);

				context.curationStatus.failWriteComputed(chunk.getkValueList().size(), System.currentTimeMillis() - startTime);
			} catch (Exception e) {
				LogUtil.getCoreLog().error("", e);
			}
		}
	}

	/**
	 * Writes one chunk to a region store on the pool, passing the chunk's filters, and records its
	 * row count, time and bytes. A failure is logged and rethrown, so it ends up in the task's
	 * Future.
	 */
	class ChunkWriteTask extends Thread {
		WriteChunk chunk;
		HashSet<Integer> filters;
		Integer taskIndex;
		String regionPath;

		@Override
		public void run() {
			try {
				long startTime = System.currentTimeMillis();
				int bytes = CurationUtils.writeDataChunk(regionPath, filters, chunk);
				totalCost.incrementAndGet();
				long cost = System.currentTimeMillis() - startTime;
				context.curationStatus.writeComputed(chunk.getkValueList().size(), cost, bytes);
				runningTask.remove(taskIndex);
			} catch (Exception e) {
				LogUtil.getCoreLog().error("Exception when write data to region :{} viewPath:{}", regionPath, viewPath, e);
				throw new ADFException("Exception when write data to region :" + regionPath + " viewPath:" + viewPath, e);
			}
		}
	}

	/**
	 * Sends one chunk to the Kafka topic tagged with the job id and records rows and time, with
	 * the same success-only removal and rethrow as the region task.
	 */
	class KafkaChunkWriteTask extends Thread {
		WriteChunk chunk;
		Integer taskIndex;
		String regionPath;
		String topic;
		String jobId;

		@Override
		public void run() {
			try {
				long startTime = System.currentTimeMillis();
				kafkaWriter.send(regionPath, chunk, topic, jobId);
				totalCost.incrementAndGet();
				context.curationStatus.kafkaWriteComputed(chunk.getkValueList().size(),
						System.currentTimeMillis() - startTime);
				runningTask.remove(taskIndex);
			} catch (Exception e) {
				LogUtil.getCoreLog().error("Exception when write data to kafka topic:{} regionPath:{} viewPath:{}", topic, regionPath, viewPath, e);
				throw new ADFException("Exception when write data to kafka topic:"+topic+" regionPath:"+regionPath+" viewPath:" + viewPath, e);
			}
		}
	}

	/**
	 * Volatile because postStop on the actor thread sets it while the writer thread reads it on
	 * every pass; the 500 ms poll timeout bounds how long the loop takes to notice.
	 */
	private volatile boolean _exit_flag = false;
	private KafkaWriter kafkaWriter;
	private ActorRef parentRef;

	public WriterActor(CurationContext context) {
		this.viewPath = context.viewPath;
		this.context = context;
		totalCost = new AtomicLong(0);
		this.runningTask = new ConcurrentHashMap<>();

		this.mainExecutor = Executors
				.newSingleThreadExecutor(new NamedThreadFactory("WriterActor-" + viewPath));
		failedWriteTask = new ChunkFailedWriteTask(context.viewPath);
	}

	/**
	 * Runs on mainExecutor for the actor's life. The builder is set up from this view's runtime
	 * info, its region definition and the context's fail region map before any row is taken.
	 */
	private void waitOnWriteQueue() {
		LogUtil.getCoreLog().info("ViewWriterActor start for path:{} context:{}", viewPath, context != null);
		long startTime = System.currentTimeMillis();
		int counter = 0;
		WriteChunkBuilder builder = new WriteChunkBuilder();
		RegionRuntimeInfo runtimeInfo = context.getRegionRuntimeInfo(viewPath);
		RegionDefinition regionDefinition = context.getRegionPathDefinition(viewPath);
		builder.init(runtimeInfo, regionDefinition, context.failRegionMap);

		int index = 0;
		do {
			try {
				LogUtil.getCoreLog().debug("Wait write queue for path:{} context:{} flag:{}", viewPath, context != null, _exit_flag);
				// A timed poll rather than a blocking take lets the loop see _exit_flag; an empty
				// poll just goes round again.
				ViewResultItem resultItem = CurationCache.getWriteQueueV2().poll(500, TimeUnit.MILLISECONDS);
				if (null != resultItem) {
					if (resultItem.isEmpty()) {
						_exit_flag = true;
						LogUtil.getCoreLog().info("Write last data chunk for:{}", viewPath);
						// Leftover partial chunks are written inline on this thread, not on the
						// pool, using the same routing as full chunks, and region writes here pass
						// no filters.
						builder.leftChunks().values().stream().forEach(r -> {
							long startTimes = System.currentTimeMillis();
							if (context.writeToRegion || StringUtils.equalsIgnoreCase(context.aggregateWay,
									"write") || (context.writeToKafka && StringUtils.equals(r.path, context.failRegion))) {
								int bytes = CurationUtils.writeDataChunk(r.path, null, r);
								context.curationStatus.writeComputed(r.getkValueList().size(), System.currentTimeMillis() - startTimes, bytes);
							}
							if ((context.writeToKafka && !StringUtils.equals(r.path, context.failRegion))) {
								kafkaWriter.send(r.path, r, context.topic, context.jobId);
								context.curationStatus.kafkaWriteComputed(r.getkValueList().size(),
										System.currentTimeMillis() - startTimes);
							}
						});
						break;
					}
					context.curationStatus.takedSize.incrementAndGet();
					counter++;
					// A null result means nothing is ready to write yet.
					WriteChunk writeChunk = builder.addRow(context, resultItem);
					if (null == writeChunk) {
						continue;
					} else if (writeChunk.failedData) {
						WriteChunk fWriteChunk = writeChunk.reset();
						failedWriteTask.writeChunk(fWriteChunk);
						continue;
					} else if (writeChunk.getkValueList().size() >= context.wirteChunkBatch) {
						WriteChunk chunk = writeChunk.reset();
						if (context.writeToRegion || StringUtils.equalsIgnoreCase(context.aggregateWay,
								"write") || (context.writeToKafka && StringUtils.equals(writeChunk.path, context.failRegion))) {
							ChunkWriteTask task = new ChunkWriteTask();
							// Each submitted task takes its own index, so a chunk sent to both
							// targets uses two keys.
							task.taskIndex = index++;
							task.chunk = chunk;
							task.filters = writeChunk.filters;
							task.regionPath = writeChunk.path;
							Future future = executor.submit(task);
							runningTask.put(task.taskIndex, future);
						}

						if (context.writeToKafka && !StringUtils.equals(writeChunk.path, context.failRegion)) {
							KafkaChunkWriteTask task = new KafkaChunkWriteTask();
							task.taskIndex = index++;
							task.chunk = chunk;
							task.regionPath = writeChunk.path;
							task.topic = context.topic;
							task.jobId = context.jobId;
							Future future = executor.submit(task);
							runningTask.put(task.taskIndex, future);
						}
					}
				}
			} catch (InterruptedException e) {
				// shutdownNow from postStop interrupts the poll after the flag is set, so the loop
				// then ends.
				if (_exit_flag)
					LogUtil.getCoreLog().info("ViewWriter on path:{} closed and exit_flag is true. Commonly there are no main data matched", viewPath);
				else
					LogUtil.getCoreLog().warn("ViewWriter on path:{} and exit_flag is false", viewPath, e);
			} catch (Exception e) {
				// Any other error is logged and the loop keeps draining the queue.
				LogUtil.getCoreLog().warn("Error when write data,but we continue to finish curation.", e);
			}

		} while (!_exit_flag);
		// The fail file is closed first; only this thread ever writes to it.
		failedWriteTask.close();
		// executor is null here only after postStop ran, so a stopped actor skips the wait and
		// never reports completion.
		if (executor != null) {
			// Blocks until each pending chunk task ends; a failed task throws from get and is
			// logged, not rethrown.
			runningTask.values().forEach(f -> {
				try {
					f.get();
				} catch (Exception e) {
					LogUtil.getCoreLog().error("Write error:", e);
				}
			});
			executor.shutdownNow();
			executor = null;

			if (context.writeToKafka) {
				long start = System.currentTimeMillis();
				// The end message carries this task's index, the Kafka write count so far and the
				// total task count, and is itself counted as one Kafka write.
				this.kafkaWriter.sendEndMsg(context.topic, context.jobId, context.taskIndex,
						context.curationStatus.kafkaWrites.get(), context.totalTasks);
				context.curationStatus.kafkaWriteComputed(1, System.currentTimeMillis() - start);
			}

			LogUtil.getCoreLog().info("ViewWriterActor complete count:{} cost:{}", counter,
					(System.currentTimeMillis() - startTime));

			if (StringUtils.isNotEmpty(failedWriteTask.filePath)) {
				LogUtil.getCoreLog().error("For task {},fail data count:{}.Validation data write to file:{}",
						context.taskId, context.curationStatus.failDataWrites.get(), failedWriteTask.filePath);
			}

			// Sent with no sender, only after every pending write has ended.
			parentRef.tell(new ViewWriterActor.WriteCompleted(), ActorRef.noSender());
		} else {
			LogUtil.getCoreLog().warn("ViewWriterActor closed unmormal.");
		}
	}

	// an empty item on the write queue marks the end of the data
	private void onRegionComputed(RegionActor.RegionComputed cmd) {
		CurationCache.getWriteQueueV2().add(ViewResultItem.empty());
	}

	@Override
	public AbstractActor.Receive createReceive() {
		return receiveBuilder().match(RegionActor.RegionComputed.class, command -> onRegionComputed(command)).build();
	}

	@Override
	public void preStart() throws Exception {
		LogUtil.getCoreLog().info("View writer started, executor ?", executor != null);
		parentRef = context().parent();
		kafkaWriter = KafkaWriter.getInstance();
		// The writer comes from getInstance and is initialised only when Kafka output is on.
		if (context.writeToKafka) {
			kafkaWriter.init();
		}
		// Pool of twice the processor count, for example 16 threads on 8 cores; it is set to null
		// later to mark the writer finished.
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
		mainExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Writer-" + viewPath));
		mainExecutor.submit(new Runnable() {
			@Override
			public void run() {
				waitOnWriteQueue();
			}
		});
	}

	@Override
	public void postStop() throws Exception {
		LogUtil.getCoreLog().info("View writer stopped, executor ?", executor != null);
		// The flag is set before shutdownNow so the interrupted loop exits instead of polling
		// again.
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

		if (kafkaWriter != null && context.writeToKafka) {
			LogUtil.getCoreLog().info("Kafka writer stat:{}", kafkaWriter.stat);
			LogUtil.getCoreLog().info("Clean kafka writer stat");
			// The writer's stats are logged, then replaced with a fresh KafkaStat so the next run
			// starts from zero.
			kafkaWriter.stat = new KafkaWriter.KafkaStat();
			kafkaWriter = null;
		}
	}
}
