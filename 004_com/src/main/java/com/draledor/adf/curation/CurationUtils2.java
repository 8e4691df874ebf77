/*
 * Static helpers that stream region data from the data-stream service into a caller-supplied
 * consumer. They also split a region's buckets into partitions, write serialized chunks, parse
 * command-line options into objects and build a local index. Each streaming method creates a
 * DataStreamResultCollector and submits the consumer to the shared curationPool first. It then
 * calls the service to fill that collector, waits on the consumer's Future and returns the
 * collector's received byte count. Every streaming call goes through the single static pool, so
 * concurrent callers compete for its 1024 threads and 1024 queue slots.
 */
package com.draledor.adf.curation;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.IBizExt;
import com.draledor.adf.connector.adf.client.DataStreamResultCollector;
import com.draledor.adf.connector.adf.client.IAdfDataStreamService;
import com.draledor.adf.connector.adf.client.IAdfDataWriteService;
import com.draledor.adf.connector.adf.client.KryoResultCollector;
import com.draledor.adf.connector.adf.function.RegionMetaData;
import com.draledor.adf.connector.adf.function.SimpleKryoSerializer;
import com.draledor.adf.connector.adf.function.WriteChunk;
import com.draledor.adf.curation.actors.rdd.RegionPartition;
import com.draledor.adf.curation.indexer.LocalRepository;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.spi.StringArrayOptionHandler;

public class CurationUtils2 {

    /**
     * Runs when the pool has all 1024 threads busy and its queue full. Instead of discarding the
     * task, it makes the submitting thread wait for a queue slot, which slows callers down to the
     * pool's pace.
     */
    static class CurationRejectedExecutionHandler implements RejectedExecutionHandler {
        /**
         * Shared by all handler instances so the exit hook is added at most once per JVM.
         */
        private static final AtomicBoolean shutdownHookAdded = new AtomicBoolean();
        
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            //this will block if the queue is full
            try {
                // put blocks the caller while the queue is full; if the wait is interrupted
                // submit throws RejectedExecutionException.
                executor.getQueue().put(r);
                // The shutdown hook that calls shutdownNow on exit is registered only once.
                if (shutdownHookAdded.compareAndSet(false, true)) {
                    Runtime.getRuntime().addShutdownHook(new Thread() {
                        public void run() {
                            curationPool.shutdownNow();
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                throw new RejectedExecutionException(e);
            }
        }
    }
    
    /**
     * shutdownNow interrupts running consumers and drops queued ones; curationPool is a static
     * final field, so after this every later submit is refused for the rest of the JVM's life.
     */
    public static final void shutdown() {
        curationPool.shutdownNow();
    }
    
    /**
     * Core and maximum size are both 1024, so up to 1024 threads start before anything is queued.
     * Without allowCoreThreadTimeOut the 30-second keep-alive only affects threads above core
     * size, so idle threads stay alive.
     */
    final static ThreadPoolExecutor curationPool = new ThreadPoolExecutor(1024,1024, 30L, TimeUnit.SECONDS
            , new ArrayBlockingQueue<Runnable>(1024),
            new CurationRejectedExecutionHandler());
    
    /**
     * Every submit goes through here, so a pool snapshot is logged at debug level before each
     * streaming call.
     */
    private static ExecutorService useCurationPool()
    {
        LogUtil
                .getCoreLog()
                .debug("completed:{},core:{},largestPool:{},max:{},pool:{},queue:{},active:{},task:{}",
                        curationPool.getCompletedTaskCount(),
                        curationPool.getCorePoolSize(),
                        curationPool.getLargestPoolSize(),
                        curationPool.getMaximumPoolSize(),
                        curationPool.getPoolSize(),
                        curationPool.getQueue().size(),
                        curationPool.getActiveCount(),
                        curationPool.getTaskCount());
        return curationPool;
    }
    
    /**
     * The service is looked up on each call; nothing is cached between calls.
     */
    public final static int getTotalCount(String regionPath) {
        IAdfDataStreamService srv = IBizExt.lookup(IAdfDataStreamService.class);
        
        return srv.count(regionPath);
    }
    
    public final static RegionMetaData getRegionMetaData(String regionPath) {
        IAdfDataStreamService srv = IBizExt.lookup(IAdfDataStreamService.class);
        LogUtil.getCoreLog().info("start get Region MetaData, path:{}", regionPath);
        RegionMetaData meta = srv.getRegionMetaData(regionPath, KryoResultCollector.createInstance(RegionMetaData.class));
        // Runs before the metadata is logged or handed back, so callers always receive the object
        // after this step.
        meta.makeBucketToServer();
        LogUtil.getCoreLog().info("finish get Region MetaData, path:{} , meta:{}", regionPath, meta);
        return meta;
    }
    
    public final static int getMainRegionData(String regionPath,
            String[] columns,
            String query,
            long upt,
            int chunkSize,
            Set<Integer> bucketIds,
            Consumer<DataStreamResultCollector> consumer) {
        // Passes -1 for both topN and queueSize.
        return getMainRegionData(regionPath, columns, query, upt, chunkSize, -1, bucketIds, -1, consumer);
    }
    
    public final static int getMainRegionData(String regionPath,
            String[] columns,
            String query,
            long upt,
            int chunkSize,
            int topN,
            Set<Integer> bucketIds,
            Consumer<DataStreamResultCollector> consumer) {
        // Passes -1 for queueSize only.
        return getMainRegionData(regionPath, columns, query, upt, chunkSize, topN, bucketIds, -1, consumer);
    }
    
    public final static int getMainRegionData(String regionPath,
            String[] columns,
            String query,
            long upt,
            int chunkSize,
            int topN,
            Set<Integer> bucketIds,
            int queueSize,
            final Consumer<DataStreamResultCollector> consumer) {
        // Only this overload passes a queue size to the collector; the other streaming methods use
        // its no-argument constructor.
        final DataStreamResultCollector collector = new DataStreamResultCollector(regionPath, queueSize);
        // The consumer is started before the service call so it is already reading from the
        // collector while results arrive, rather than after the fetch returns.
        Future future = useCurationPool().submit(new Runnable() {
            
            @Override
            public void run() {
                consumer.accept(collector);
                
            }
        });
        
        IAdfDataStreamService srv = IBizExt.lookup(IAdfDataStreamService.class);
        srv.getRegionData(regionPath, columns, query, upt, chunkSize,topN, bucketIds, collector);
        try {
            // Waits with no time limit for the consumer to finish; a consumer failure is
            // logged and rethrown.
            future.get();
        } catch (Exception e) {
            LogUtil.getCoreLog().error("RegionPath:{}" ,regionPath, e);
            throw new RuntimeException(e);
        }
        // Read after future.get returns, so the count covers everything the consumer took.
        return collector.getReceivedBytes();
    }
    
    public final static int getSubRegionData(String regionPath,
            String[] columns,
            byte[] conditions,
            int batchSize,
            final Consumer<DataStreamResultCollector> consumer) {
        // Unlike the main-data path, a failure or timeout here is only logged; the method still
        // returns normally.
        final DataStreamResultCollector collector = new DataStreamResultCollector();
        Future future=useCurationPool().submit(new Runnable() {
            
            @Override
            public void run() {
                consumer.accept(collector);
                
            }
        });
        
        
        IAdfDataStreamService srv = IBizExt.lookup(IAdfDataStreamService.class);
        
        srv.getSubRegionData(regionPath, columns, conditions, batchSize, collector);
        
        try {
            // Waits at most 10 seconds. On timeout the consumer may still be running when the byte
            // count is returned, so the count can be partial.
            future.get(10,TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            LogUtil.getCoreLog().error("Subdata timeout, regionPath:{} ", regionPath, e);
        } catch (Exception e) {
           
            LogUtil.getCoreLog().error("regionPath:{}", regionPath, e);
        }
        
        return collector.getReceivedBytes();
    }
    
    public final static int getSubRegionDataByPK(String regionPath,
            String[] columns,
            Set filters,
            int chunkSize,
            final Consumer<DataStreamResultCollector> consumer) {
        // startMillis feeds only the cost calculation below.
        long startMillis = System.currentTimeMillis();
        final DataStreamResultCollector collector = new DataStreamResultCollector();
        Future future = useCurationPool().submit(new Runnable() {
            
            @Override
            public void run() {
                consumer.accept(collector);
                
            }
        });
        
        IAdfDataStreamService srv = IBizExt.lookup(IAdfDataStreamService.class);
        
        // Argument order differs from the parameter list: chunkSize comes before filters in the
        // service call.
        srv.getRegionDataByPK(regionPath, columns, chunkSize, filters, collector);
        try {
            // Waits without a limit; any consumer failure is logged and rethrown as a
            // RuntimeException.
            future.get();
        } catch (Exception e) {
            LogUtil.getCoreLog().error("regionPath:{}", regionPath, e);
            throw new RuntimeException(e);
        }
        
        long cost = System.currentTimeMillis() - startMillis;
        LogUtil.getCoreLog().info("Relation data shuffle byPK for {} executed ", regionPath);
        return collector.getReceivedBytes();
    }
    
    public final static int getRegionDataByQuery(String regionPath,
            String[] columns,
            LuceneFilter luceneFilter,
            int chunkSize,
            final Consumer<DataStreamResultCollector> consumer) {
        long startMillis = System.currentTimeMillis();
        final DataStreamResultCollector collector = new DataStreamResultCollector();
        Future future = useCurationPool().submit(new Runnable() {
            
            @Override
            public void run() {
                consumer.accept(collector);
                
            }
        });
        
        IAdfDataStreamService srv = IBizExt.lookup(IAdfDataStreamService.class);
        // The Lucene filter is sent as Kryo bytes.
        byte[] filterBytes = SimpleKryoSerializer.toBytes(luceneFilter);
        // The third argument is null here, so the filter bytes are the only selection passed.
        srv.getRegionDataByQuery(regionPath, columns, null, filterBytes, chunkSize, collector);
        try {
            future.get();
        } catch (Exception e) {
            LogUtil.getCoreLog().error("regionPath:{}", regionPath, e);
            throw new RuntimeException(e);
        }
        long cost = System.currentTimeMillis() - startMillis;
        LogUtil.getCoreLog().info("Relation data shuffle luceneQuery for {} executed ", regionPath);
        return collector.getReceivedBytes();
    }
    
    /**
     * Groups bucket ids into partitions of bucketsPerPartition, walking the server-to-buckets map
     * in iteration order. Leftover buckets are folded into the last full partition. Partition
     * indexes run from 0 upward with no gaps.
     */
    public final static List<RegionPartition> doPartition(RegionMetaData regionMetaData,
            int serverCount,
            int partitionPerServer) {
       
        int totalBuckets = regionMetaData.getTotalBuckets();
        int totalPartitonCount = serverCount * partitionPerServer;
        // Integer division rounded down, floored at 1. For example, 113 buckets with 4 servers and
        // 4 partitions per server gives 113 / 16 = 7 buckets per partition.
        int bucketsPerPartition = Math.max(1, totalBuckets / totalPartitonCount);
        
        Iterator<HashSet<Integer>> it = regionMetaData.getServerBucketMap().values().iterator();
        
        List<RegionPartition> partitions = new ArrayList<>();
        int partitionIndex = 0;
        HashSet<Integer> partitionBucketIds = new HashSet<>();
        HashSet<Integer> usedBucketIds = new HashSet<>();
        HashSet<Integer> allBucketIds = new HashSet<>();
        RegionPartition lastPartition = null;
        
        while (it.hasNext()) {
            HashSet<Integer> serverBucketIds = it.next();
            allBucketIds.addAll(serverBucketIds);
            Iterator<Integer> bucketIterator = serverBucketIds.iterator();
            while (bucketIterator.hasNext()) {
                int bucketId = bucketIterator.next();
                // The set ignores repeats, so a bucket id seen under two servers does not count
                // twice toward the size check.
                partitionBucketIds.add(bucketId);
                usedBucketIds.add(bucketId);
                // A partition closes once it reaches exactly bucketsPerPartition, and a partition
                // can span two servers. bucketsPerPartition is at least 1, so partitions do close.
                if (partitionBucketIds.size() == bucketsPerPartition) {
                    RegionPartition partition = new RegionPartition(partitionIndex, partitionBucketIds);
                    partitions.add(partition);
                    partitionBucketIds = new HashSet<>();
                    partitionIndex++;
                    lastPartition = partition;
                }
            }
        }
        
        // Continuing the example, if each of the 113 bucket ids appears once, 16 partitions of 7
        // close and 1 bucket is left. That bucket joins partition 15, so the result is 16
        // partitions, the last holding 8.
        if (partitionBucketIds.size() > 0) {
            lastPartition.bucketIds.addAll(partitionBucketIds);
            
        }
        return partitions;
    }
    
    /**
     * Returns the serialized chunk size in bytes, not a row count; filters goes to the service
     * unchanged.
     */
    public static final int writeDataChunk(String regionPath, HashSet<Integer> filters, WriteChunk chunk) {
        long start = System.currentTimeMillis();
        IAdfDataWriteService srv = IBizExt.lookup(IAdfDataWriteService.class);
        
        byte[] bytes = SimpleKryoSerializer.toBytes(chunk);
        
        srv.writeDataChunk(regionPath, bytes, filters);
        return bytes.length;
    }
    
    @SuppressWarnings("unchecked")
    public static final <T>  T parseCommandLine(String[] args, Class<T> paramClass) {
        
        // Registers the String[] handler so array fields accept several values for one option.
        // Registration happens again on every call.
        CmdLineParser.registerHandler(String[].class, StringArrayOptionHandler.class);
        try {
            // The parameter class needs an accessible no-argument constructor; any failure to
            // create it ends the process like a parse error does.
            T param = paramClass.newInstance();
            return (T) parseCommandLine(args, param);
        } catch (Exception e) {
            e.printStackTrace();
            // Exits the JVM with status -1 on any error, so the null return below is reached only
            // if exit does not end the process.
            System.exit(-1);
            return null;
        }
        
    }
    
    @SuppressWarnings("unchecked")
    public static final <T>  T parseCommandLine(String[] args, T paramClassInst) {
        
        CmdLineParser.registerHandler(String[].class, StringArrayOptionHandler.class);
        try {
            // Binds the parser to the options declared on the given object; parsed values are
            // written into that same object, which is returned.
            CmdLineParser cp = new CmdLineParser(paramClassInst);
            cp.parseArgument(args);
            return paramClassInst;
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
            return null;
        }
        
    }
    
    /**
     * Returns elapsed milliseconds for looking up the region and repository and indexing every
     * entry.
     */
    public final static long buildGlobalIndex(String regionPath) {
        long startMillis = System.currentTimeMillis();
        
        LocalRepository localRepo = LocalRepository.getGlobalCacheInstance();
        CurationCache cache = CurationCache.getGlobalCacheInstance();
        CurationRegion<String, PdxInstance> region = cache.getRegion(regionPath);
        IIndexRepository indexer = localRepo.getRepository(regionPath);
        buildIndex(indexer, region);
        return System.currentTimeMillis() - startMillis;
    }
    
    public final static void buildIndex(IIndexRepository indexer, CurationRegion<String, PdxInstance> region) {
        // A failed create is printed and skipped, so the commit still runs with the entries that
        // did succeed; a failed commit is printed and rethrown, so the build does not report
        // success.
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
            throw new UncheckedIOException(e);
        }
    }
}
