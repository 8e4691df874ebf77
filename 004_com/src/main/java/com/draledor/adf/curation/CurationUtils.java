/*
 * Runs the client side of region data streaming, bucket partitioning and chunk writes, plus a few
 * process helpers. Each stream method pairs the data service with a consumer over one
 * DataStreamResultCollector: one side fills it on a single "Shuffle-" thread while the other reads
 * it. A failure on either side closes the collector so the other side stops, and the failure then
 * reaches the caller. The partition methods turn a region's server-to-bucket map, ordered by
 * host:port, into RegionPartition lists. The remaining helpers parse options, index cached data,
 * read or write files and probe ports.
 */
package com.draledor.adf.curation;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.IBizExt;
import com.draledor.adf.connector.adf.client.DataStreamResultCollector;
import com.draledor.adf.connector.adf.client.IAdfDataStreamService;
import com.draledor.adf.connector.adf.client.IAdfDataWriteService;
import com.draledor.adf.connector.adf.client.KryoResultCollector;
import com.draledor.adf.connector.adf.function.DataStreamParam;
import com.draledor.adf.connector.adf.function.RegionMetaData;
import com.draledor.adf.connector.adf.function.SimpleKryoSerializer;
import com.draledor.adf.connector.adf.function.WriteChunk;
import com.draledor.adf.curation.actors.rdd.RegionPartition;
import com.draledor.adf.curation.indexer.LocalRepository;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.WorkPathHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.spi.StringArrayOptionHandler;

public class CurationUtils {
	/**
	 * Names threads "Shuffle-1", "Shuffle-2" and so on. The counter is static, so numbering
	 * continues across every executor created in this class rather than restarting per factory.
	 */
	public static class ShuffleThreadFactory implements ThreadFactory {
		static AtomicInteger tid = new AtomicInteger(0);

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("Shuffle-" + tid.incrementAndGet());
			return t;
		}
	}

	/**
	 * get total count for Region
	 * 
	 * @param regionPath
	 * @return quantity
	 */
	public final static int getTotalCount(String regionPath) {
		// The stream service is looked up again on every call; no handle is kept between calls.
		IAdfDataStreamService srv = IBizExt.lookup(IAdfDataStreamService.class);
		return srv.count(regionPath);
	}

	/**
	 * 
	 * get Bucket info & server mapping for Region
	 * 
	 * @param regionPath
	 * @return meta
	 */
	public final static RegionMetaData getRegionMetaData(String regionPath) {
		IAdfDataStreamService srv = IBizExt.lookup(IAdfDataStreamService.class);
		LogUtil.getCoreLog().info("start get Region MetaData, path:{}", regionPath);
		RegionMetaData meta = srv.getRegionMetaData(regionPath, KryoResultCollector.createInstance(RegionMetaData.class));
		meta.makeBucketToServer();
		LogUtil.getCoreLog().info("finish get Region MetaData, path:{} , meta:{}", regionPath, meta);
		return meta;
	}

	/**
	 * get master region data
	 * 
	 * @param regionPath
	 * @param columns
	 * @param query
	 * @param upt
	 * @param chunkSize
	 * @param bucketIds
	 * @param consumer
	 * @return received bytes
	 */
	public final static int getMainRegionData(String regionPath, String[] columns, String query, long upt, int chunkSize, final Set<Integer> bucketIds,
			Consumer<DataStreamResultCollector> consumer) {
		// Passes -1 for both topN and queueSize, the values the full overload gets when the caller
		// gives none.
		return getMainRegionData(regionPath, columns, query, upt, chunkSize, -1, bucketIds, -1, consumer);
	}

	public final static int getMainRegionData(String regionPath, String[] columns, String query, long upt, int chunkSize, int topN, final Set<Integer> bucketIds,
			Consumer<DataStreamResultCollector> consumer) {
		return getMainRegionData(regionPath, columns, query, upt, chunkSize, topN, bucketIds, -1, consumer);
	}

	/**
	 * Fetching runs on its own thread and fills the collector while the consumer drains it on the
	 * caller thread. On failure the collector is closed so the consumer stops waiting, and the
	 * exception is then rethrown to the caller.
	 */
	public final static int getMainRegionData(final String regionPath, final String[] columns, final String query, final long upt, final int chunkSize, final int topN,
			final Set<Integer> bucketIds, final int queueSize, Consumer<DataStreamResultCollector> consumer) {

		// The fetch task writes into this collector and the consumer reads from it, so it is the
		// only link between the two threads; queueSize goes straight to it.
		final DataStreamResultCollector collector = new DataStreamResultCollector(regionPath, columns, queueSize);
		// A fresh single-thread executor per call, so concurrent calls never share a fetch thread.
		ExecutorService service = Executors.newSingleThreadExecutor(new ShuffleThreadFactory());

		final Future f = service.submit(new Runnable() {

			@Override
			public void run() {
				try {
					String gridId = RegionHelper.getGridIdByRegionPath(regionPath);
					LogUtil.getCoreLog().info("Fetch main Data for :{}/{}", regionPath, gridId);
					IAdfDataStreamService srv = IBizExt.lookup(IAdfDataStreamService.class);
					srv.getRegionData(regionPath, columns, query, upt, chunkSize, topN, bucketIds, collector);
				} catch (Exception | Error e) {
					LogUtil.getCoreLog().error("Region:{}", regionPath, e);
					collector.doClose();
					throw new ADFException(e);
				}

			}
		});
		// The consumer drains on this thread while the fetch task is still writing, so it must run
		// before awaitFetch. Waiting on the Future first would leave the collector unread until
		// the fetch ended.
		drain(consumer, collector, service);
		// shutdown only refuses new tasks; the running fetch may finish, and awaitFetch then
		// collects its outcome.
		service.shutdown();
		awaitFetch(f);
		// The byte count is read only after the fetch has completed, so it covers everything the
		// fetch delivered.
		return collector.getReceivedBytes();

	}

	/**
	 * Runs the consumer on the caller thread. A consumer that fails closes the collector, so the
	 * fetch drops the rest, and shuts the fetch down before its failure is rethrown.
	 */
	private static void drain(Consumer<DataStreamResultCollector> consumer, DataStreamResultCollector collector, ExecutorService service) {
		try {
			consumer.accept(collector);
		} catch (RuntimeException | Error e) {
			collector.doClose();
			service.shutdown();
			// The consumer's own exception is rethrown unchanged, whereas fetch failures come back
			// wrapped by awaitFetch.
			throw e;
		}
	}

	/**
	 * Waits for the fetch task; its failure is thrown here, not left in the Future.
	 */
	private static void awaitFetch(Future<?> f) {
		try {
			f.get();
		} catch (InterruptedException e) {
			// Restores the interrupt flag cleared by get(), so code further up still sees the
			// interruption.
			Thread.currentThread().interrupt();
			throw new ADFException(e);
		} catch (ExecutionException e) {
			// Unwraps the ExecutionException so that the new ADFException carries the fetch task's
			// own exception. That exception is normally the ADFException thrown inside run().
			throw new ADFException(e.getCause());
		}
	}

	/**
	 * Follows the same fetch-then-drain order as getMainRegionData, but takes all stream options
	 * in one DataStreamParam.
	 */
	public final static int getMainRegionData_V2(final String regionPath, final DataStreamParam param, final Set<Integer> bucketIds, final int queueSize,
			Consumer<DataStreamResultCollector> consumer) {
		final DataStreamResultCollector collector = new DataStreamResultCollector(regionPath, param.columns, queueSize);
		ExecutorService service = Executors.newSingleThreadExecutor(new ShuffleThreadFactory());

		final Future f = service.submit(new Runnable() {

			@Override
			public void run() {
				try {
					String gridId = RegionHelper.getGridIdByRegionPath(regionPath);
					LogUtil.getCoreLog().info("Fetch main Data for :{}/{}", regionPath, gridId);
					// Serialization runs on the fetch thread, inside the try. A Kryo failure
					// therefore also closes the collector and reaches the caller through
					// awaitFetch.
					byte[] paramBytes = SimpleKryoSerializer.toBytes(param);
					IAdfDataStreamService srv = IBizExt.lookup(IAdfDataStreamService.class);
					srv.getRegionData_V2(regionPath, paramBytes, bucketIds, collector);
				} catch (Exception | Error e) {
					LogUtil.getCoreLog().error("Region:{}", regionPath, e);
					collector.doClose();
					throw new ADFException(e);
				}

			}
		});
		drain(consumer, collector, service);
		service.shutdown();
		awaitFetch(f);
		return collector.getReceivedBytes();

	}

	/**
	 * get subRegion data
	 * 
	 * @param regionPath
	 * @param columns
	 * @param conditions
	 * @param batchSize
	 * @param consumer
	 * @return received bytes
	 */
	public final static int getSubRegionData(final String regionPath, final String[] columns, final byte[] conditions, final int batchSize,
			Consumer<DataStreamResultCollector> consumer) {
		// The roles are swapped here: the consumer runs on the shuffle thread, while the service
		// call fills the collector on the caller thread.
		final DataStreamResultCollector collector = new DataStreamResultCollector(regionPath, columns);
		ExecutorService service = Executors.newSingleThreadExecutor(new ShuffleThreadFactory());
		final Future f = service.submit(new Runnable() {

			@Override
			public void run() {
				try {
					consumer.accept(collector);
				} catch (Exception e) {
					LogUtil.getCoreLog().error("path:{} ", regionPath, e);
					collector.doClose();
					throw new ADFException(e);
				}

			}
		});
		IAdfDataStreamService srv = IBizExt.lookup(IAdfDataStreamService.class);
		try {
			// This call blocks the caller thread until the service has pushed all data into the
			// collector the consumer is reading.
			srv.getSubRegionData(regionPath, columns, conditions, batchSize, collector);
		} catch (RuntimeException | Error e) {
			collector.doClose();
			service.shutdown();
			throw e;
		}
		try {
			// Waits for the consumer to finish before reading the byte count; interruption is
			// only logged and a consumer failure is rethrown.
			f.get();
		} catch (InterruptedException e) {
			LogUtil.getCoreLog().error("path:{} ", regionPath, e);
		} catch (ExecutionException e) {
			LogUtil.getCoreLog().error("path:{} ", regionPath, e);
			service.shutdownNow();
			// shutdownNow before rethrowing ends the executor thread even though the consumer has
			// already failed.
			throw new ADFException(e.getCause());
		}
		// Reached after a normal finish or after an interrupt, which is only logged.
		service.shutdownNow();
		return collector.getReceivedBytes();
	}

	/**
	 * get subRegion data by primary key
	 * 
	 * @param regionPath
	 * @param columns
	 * @param filters
	 * @param chunkSize
	 * @param consumer
	 * @return received bytes
	 */
	public final static int getSubRegionDataByPK(final String regionPath, final String[] columns, final Set filters, final int chunkSize,
			final Consumer<DataStreamResultCollector> consumer) {
		// The start time is used only to log how long the PK shuffle took.
		long startTime = System.currentTimeMillis();
		final DataStreamResultCollector collector = new DataStreamResultCollector(regionPath, columns, -1, false);
		ExecutorService service = Executors.newSingleThreadExecutor(new ShuffleThreadFactory());
		final Future f = service.submit(new Runnable() {

			@Override
			public void run() {
				try {
					IAdfDataStreamService srv = IBizExt.lookup(IAdfDataStreamService.class);
					// filters is passed through as is; its element type is not checked here.
					srv.getRegionDataByPK(regionPath, columns, chunkSize, filters, collector);
					LogUtil.getCoreLog().info("Relation data shuffle byPK for {} executed ,Thread:{}", regionPath, Thread.currentThread().getName());
				} catch (Exception | Error e) {
					LogUtil.getCoreLog().error("Region:{}", regionPath, e);
					collector.doClose();
					throw new ADFException(e);
				}
			}
		});

		drain(consumer, collector, service);

		service.shutdown();
		awaitFetch(f);

		long cost = System.currentTimeMillis() - startTime;

		// Read after awaitFetch, so the logged and returned byte count includes everything the
		// fetch delivered.
		int bytes = collector.getReceivedBytes();
		LogUtil.getCoreLog().info("Relation data shuffle byPK for {} executed ,get bytes:{} cost:{}", regionPath, bytes, cost);

		return bytes;

	}

	/**
	 * region data by Lucene query
	 * 
	 * @param regionPath
	 * @param columns
	 * @param luceneFilter
	 * @param chunkSize
	 * @param consumer
	 * @return received bytes
	 */
	public final static int getRegionDataByQuery(final String regionPath, final String[] columns, final LuceneFilter luceneFilter, final int chunkSize,
			final Consumer<DataStreamResultCollector> consumer) {
		long startTime = System.currentTimeMillis();
		final DataStreamResultCollector collector = new DataStreamResultCollector(regionPath, columns);
		ExecutorService service = Executors.newSingleThreadExecutor(new ShuffleThreadFactory());
		final Future f = service.submit(new Runnable() {

			@Override
			public void run() {
				try {
					IAdfDataStreamService srv = IBizExt.lookup(IAdfDataStreamService.class);
					// The Lucene filter travels to the service as Kryo bytes. The call passes null
					// for its third argument, so the filter bytes are the only selection given.
					byte[] filterBytes = SimpleKryoSerializer.toBytes(luceneFilter);
					srv.getRegionDataByQuery(regionPath, columns, null, filterBytes, chunkSize, collector);
				} catch (Exception | Error e) {
					LogUtil.getCoreLog().error("Region:{}", regionPath, e);
					collector.doClose();
					throw new ADFException(e);
				}
			}
		});

		drain(consumer, collector, service);

		service.shutdown();
		awaitFetch(f);
		long cost = System.currentTimeMillis() - startTime;
		LogUtil.getCoreLog().info("Relation data shuffle luceneQuery for {} executed ", regionPath);
		return collector.getReceivedBytes();
	}

	/**
	 * Concatenates every server's bucket ids, with servers in host:port order and each server's
	 * ids ascending. The list is cut into serverCount*partitionPerServer consecutive slices of
	 * floor(n/count) ids, and the last slice also takes the remainder. Example: 10 buckets, 2
	 * servers, 2 per server gives 4 partitions of size 2: [0,2), [2,4), [4,6), and [6,10), which
	 * holds four ids. With fewer buckets than partitions the size is 0, so every slice is empty
	 * except the last, which holds all ids.
	 */
	public final static List<RegionPartition> doPartition(RegionMetaData regionMetaData, int serverCount, int partitionPerServer) {
		int totalBuckets = regionMetaData.getTotalBuckets();
		List<Integer> sortedBucketIds = new ArrayList<>();
		regionMetaData.getServerBucketMap().entrySet().stream().sorted(Comparator.comparing(e -> e.getKey().getHostName() + ":" + e.getKey().getPort()))
				.forEach(e -> {
					LogUtil.getCoreLog().debug("Server:{} bucket:{}", e.getKey().getHostName() + ":" + e.getKey().getPort(),
							Arrays.asList(e.getValue().stream().sorted().toArray()));
					List<Integer> list = e.getValue().stream().sorted().collect(Collectors.toList());
					sortedBucketIds.addAll(list);
				});
		LogUtil.getCoreLog().debug(sortedBucketIds);
		int totalPartitonCount = serverCount * partitionPerServer;
		int bucketsPerPartition = sortedBucketIds.size() / totalPartitonCount;

		List<RegionPartition> partitions = new ArrayList<>();
		for (int i = 0; i < totalPartitonCount; i++) {
			int startIndex = i * bucketsPerPartition;
			int endIndex = (i + 1) * bucketsPerPartition;
			if (endIndex > sortedBucketIds.size()) {
				endIndex = sortedBucketIds.size();
			} else if (i + 1 == totalPartitonCount) {
				endIndex = sortedBucketIds.size();
			}
			// subList is a view of sortedBucketIds; copying it into a HashSet gives each partition
			// its own set.
			List<Integer> bucketIds = sortedBucketIds.subList(startIndex, endIndex);
			RegionPartition partition = new RegionPartition(i, new HashSet<>(bucketIds));
			partitions.add(partition);
		}
		return partitions;
	}

	/**
	 * First cuts each server's ascending bucket ids into up to partitionPerServer groups, with the
	 * last group taking that server's remainder. Groups, in host:port server order, are then dealt
	 * into totalPartitionCount partitions of ceil(groups/partitions) consecutive groups. Example:
	 * 2 servers with 5 buckets each and partitionPerServer 2 give groups of 2 and 3 per server, 4
	 * groups in all. With totalPartitionCount 3, num is 2, and partitions get groups [0,2), [2,4)
	 * and none.
	 */
	public final static List<RegionPartition> doPartitionPerServer(RegionMetaData regionMetaData, int totalPartitionCount, int partitionPerServer) {
		int totalBuckets = regionMetaData.getTotalBuckets();
		List<RegionPartition> partitions = new ArrayList<>();
		List<HashSet<Integer>> listPerServer = new ArrayList<>();
		regionMetaData.getServerBucketMap().entrySet().stream().sorted(Comparator.comparing(e -> e.getKey().getHostName() + ":" + e.getKey().getPort()))
				.forEach(e -> {
					LogUtil.getCoreLog().debug("Server:{} bucket:{}", e.getKey().getHostName() + ":" + e.getKey().getPort(),
							Arrays.asList(e.getValue().stream().sorted().toArray()));
					List<Integer> sortedBucketId = e.getValue().stream().sorted().collect(Collectors.toList());
					// When a server has fewer buckets than partitionPerServer, this is 0. Every
					// group then starts at 0, which yields empty groups followed by one group
					// holding all that server's buckets. For example, 1 bucket with
					// partitionPerServer 3 gives {}, {}, {b}.
					int bucketsPerServer = sortedBucketId.size() / partitionPerServer;
					for (int j = 0; j < partitionPerServer; j++) {
						int serverStart = j * bucketsPerServer;
						int serverEnd = (j + 1) * bucketsPerServer;
						// Fires at once only for a server with no buckets, so such a server adds
						// no groups at all.
						if (serverStart >= sortedBucketId.size()) {
							break;
						}
						if (serverEnd > e.getValue().size()) {
							serverEnd = sortedBucketId.size();
						} else if (j + 1 == partitionPerServer) {
							serverEnd = sortedBucketId.size();
						}
						List<Integer> serverBucketIds = sortedBucketId.subList(serverStart, serverEnd);
						listPerServer.add(new HashSet<Integer>(serverBucketIds));
					}
				});

		// Ceiling division: 4 groups over 3 partitions gives 4/3 + 1 = 2 groups per partition.
		int num = listPerServer.size() / totalPartitionCount + (listPerServer.size() % totalPartitionCount == 0 ? 0 : 1);
		for (int i = 0; i < totalPartitionCount; i++) {
			// startIndex can go past the list size when ceil rounding uses up the groups early,
			// and is then clamped so the partition is empty.
			int startIndex = i * num;
			int endIndex = (i + 1) * num;
			if (endIndex > listPerServer.size()) {
				endIndex = listPerServer.size();
			} else if (i + 1 == totalPartitionCount) {
				endIndex = listPerServer.size();
			}
			if (startIndex > endIndex) {
				startIndex = endIndex;
			}

			List<HashSet<Integer>> bucketIds = listPerServer.subList(startIndex, endIndex);

			RegionPartition partition = new RegionPartition(i, bucketIds);
			partitions.add(partition);
		}

		return partitions;
	}

	/**
	 * A normal chunk is Kryo-serialized and sent with the bucket filters, and its serialized size
	 * is returned. A chunk flagged failedData is not serialized or sent here; it is routed to
	 * writeFailedDataChunk instead.
	 */
	public final static int writeDataChunk(String regionPath, HashSet<Integer> filters, WriteChunk chunk) {
		if (chunk.failedData) {
			return writeFailedDataChunk(regionPath, filters, chunk);
		} else {
			long startTime = System.currentTimeMillis();
			IAdfDataWriteService srv = IBizExt.lookup(IAdfDataWriteService.class);
			byte[] bytes = SimpleKryoSerializer.toBytes(chunk);
			srv.writeDataChunk(regionPath, bytes, filters);
			return bytes.length;
		}
	}

	public final static int writeFailedDataChunk(String regionPath, HashSet<Integer> filters, WriteChunk chunk) {
		return -1;
	}

	/**
	 * parse command-line arguments 
	 * 
	 * @param args
	 * @param paramClass
	 * @return null if failed
	 */
	public final static <T> T parseCommandLine(String[] args, Class<T> paramClass) {
		// Registering StringArrayOptionHandler lets String[] options take several values. The
		// registration is global to CmdLineParser and is repeated on every call.
		CmdLineParser.registerHandler(String[].class, StringArrayOptionHandler.class);
		try {
			// Needs an accessible no-arg constructor. Only instantiation failures reach this catch
			// and return null, because a parse failure in the other overload exits the process.
			T param = paramClass.newInstance();
			return parseCommandLine(args, param);
		} catch (Exception e) {
			LogUtil.getCoreLog().error("Command parse failed.", e);
			return null;
		}
	}

	public final static <T> T parseCommandLine(String[] args, T paramClassInst) {
		CmdLineParser.registerHandler(String[].class, StringArrayOptionHandler.class);
		try {
			CmdLineParser cp = new CmdLineParser(paramClassInst);
			cp.parseArgument(args);
			return paramClassInst;
		} catch (Exception e) {
			e.printStackTrace();
			// A parse failure prints the trace and ends the JVM with status -1, so callers never
			// actually receive the null below.
			System.exit(-1);
			return null;
		}

	}



	/**
	 * Indexes every entry of the region from the global curation cache into the global local
	 * repository's index for that path. Returns the elapsed milliseconds.
	 */
	public final static long buildGlobalIndex(String regionPath) {
		long startTime = System.currentTimeMillis();
		LocalRepository localRepo = LocalRepository.getGlobalCacheInstance();
		CurationCache cache = CurationCache.getGlobalCacheInstance();
		CurationRegion<String, PdxInstance> region = cache.getRegion(regionPath);
		IIndexRepository indexer = localRepo.getRepository(regionPath);
		buildIndex(indexer, region);
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * Each entry is indexed under its key, and one commit follows the whole loop. An entry whose
	 * create throws IOException is printed and skipped while the loop goes on; a failed commit is
	 * rethrown as ADFException.
	 */
	public final static void buildIndex(IIndexRepository indexer, CurationRegion<String, PdxInstance> region) {
		region.entrySet().forEach(entry -> {
			try {
				indexer.create(entry.getKey(), entry.getValue());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		});
		try {
			indexer.commit();
		} catch (IOException e) {
			e.printStackTrace();
			throw new ADFException(e);
		}
	}

	public static void main(String[] args) {
		String str = "hello";
		// Configuration is initialised before write because write resolves the curation work path.
		ADFConfigHelper.initConfig();
		File f = CurationUtils.write("/test/v1", "data-shuffle.xml", str.getBytes());
		System.out.println(f.toURI());
	}

	/**
	 * The file is written under the curation work directory plus viewPath. Returns null on I/O
	 * failure; the stream is closed even if write fails.
	 */
	public final static File write(String viewPath, String name, byte[] bytes) {
		File home = WorkPathHelper.verifyPath("curation");
		File view = WorkPathHelper.verifyPath(home.getAbsolutePath(), viewPath, false);
		try {
			File f = new File(view, name);
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			return f;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A missing resource throws ADFException, while a failure while reading returns null. Example:
	 * a 20000-byte resource is read as 8192, 8192 and 3616 bytes, then read returns -1.
	 */
	public final static byte[] loadClassPathResource(String file) {
		URL url = Thread.currentThread().getContextClassLoader().getResource(file);
		if (url == null) {
			throw new ADFException("File:" + file + " not found!");
		} else {
			LogUtil.getCoreLog().info("Found file:{} at {}", file, url);
		}
		try {
			InputStream in = url.openStream();
			// available() and a single read() can return fewer bytes than the whole resource, so
			// the stream is read until its end.
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] bytes = new byte[8192];
			int n;
			while ((n = in.read(bytes)) != -1) {
				buf.write(bytes, 0, n);
			}
			in.close();
			return buf.toByteArray();
		} catch (Exception e) {
			LogUtil.getCoreLog().error("File:{}", file, e);
		}
		return null;
	}

	public final static byte[] loadAbsoluteResource(String file) {
		try {
			// Returns null when the file cannot be opened or read; the error is only logged.
			InputStream in = new FileInputStream(file);
			byte[] bytes = new byte[in.available()];
			in.read(bytes);
			in.close();
			return bytes;
		} catch (Exception e) {
			LogUtil.getCoreLog().error("File:{}", file, e);
		}
		return null;
	}

	public final static int randomPort() {
		try {
			// Binding port 0 makes the operating system choose a free port; the socket is closed
			// before the number is returned. Returns -1 when even that bind fails.
			ServerSocket sso = new ServerSocket(0);
			int port = sso.getLocalPort();
			sso.close();
			return port;
		} catch (IOException e) {
			return -1;
		}
	}

	public final static boolean checkPortUsed(int port) {
		try {
			// Any IOException on bind, not only an address already in use, makes the port count as
			// used.
			ServerSocket sso = new ServerSocket(port);
			sso.close();
			return false;
		} catch (IOException e) {
			return true;
		}
	}

}
