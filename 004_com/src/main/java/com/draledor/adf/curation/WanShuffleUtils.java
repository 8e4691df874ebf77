/*
 * Copies region data through the WAN data stream service into the "/_compute_routing" region, and
 * reads it back by shuffle key. The five-argument wanDataShuffle runs a consumer on its own thread
 * while retreiveDataStream fills the shared collector. It then waits for the consumer and shuts
 * its executor down. defaultConsumer builds that consumer: it rehashes each item's fkValue into a
 * bucket, groups items into per-bucket chunks, writes full chunks on a thread pool and flushes the
 * rest at the end. getSubRegionDataByFK reads data back with the same producer/consumer pattern,
 * and the remaining helpers build FK strings and an MD5 shuffle key.
 */
package com.draledor.adf.curation;

import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.IBizExt;
import com.draledor.adf.connector.adf.client.ComputingStreamResultCollector;
import com.draledor.adf.connector.adf.client.IWanDataStreamService;
import com.draledor.adf.connector.adf.client.WanStreamResultCollector;
import com.draledor.adf.connector.adf.function.KValueWriteChunk;
import com.draledor.adf.connector.adf.function.SimpleKryoSerializer;
import com.draledor.adf.connector.adf.function.WanShuffleParam;
import com.draledor.adf.connector.adf.function.WriteChunkBuffer;
import com.draledor.adf.curation.actors.rdd.RegionPartition;
import com.draledor.adf.curation.cache.WanShuffleItem;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.DateUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class WanShuffleUtils {
    static  AtomicInteger shuffleTaskId=new AtomicInteger();

    /**
     * Returns a consumer that can be shared across calls: each accept creates its own write buffer
     * and its own pool of twice the processor count. The only state those calls share is
     * shuffleStat and the captured arguments.
     */
    public static final Consumer<WanStreamResultCollector> defaultConsumer(final String shuffleKey,final String regionPath, final Map<Integer, String> bucketToServerRouting, final int batchSize, final int maxBucket, final CurationContext.WanShuffleStatus shuffleStat){
         Consumer<WanStreamResultCollector> consumer=new Consumer<WanStreamResultCollector>() {
             @Override
             public void accept(WanStreamResultCollector collector) {
                 IWanDataStreamService srv= IBizExt.lookup(IWanDataStreamService.class);
                 WriteChunkBuffer<WanShuffleItem> writeBuffer=new WriteChunkBuffer<>();
                 writeBuffer.addRegion("/_compute_routing",bucketToServerRouting);
                 ExecutorService service= Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()*2);
                 List<Future> futures=new ArrayList<>();
                 try {
                 Iterator<WanShuffleItem> it=collector.getResult();
                 int readCount=0;
                 AtomicInteger writeCount=new AtomicInteger();
                 long startMillis=System.currentTimeMillis();
                 while (it.hasNext()){
                     WanShuffleItem item=it.next();
                     // A null item ends reading even if the iterator reports more elements.
                     if(item==null){
                         break;
                     }
                     int hash=item.fkValue.hashCode();
                     // The remainder can be negative, so abs keeps the bucket in 0..maxBucket-1.
                     // For example, hash -17 with maxBucket 10 gives -7, then bucket 7. A
                     // maxBucket of 0 throws ArithmeticException.
                     int bucketId= Math.abs(hash%maxBucket);
                     item.bucketId=bucketId;
                     KValueWriteChunk<WanShuffleItem> chunk=writeBuffer.addItem("/_compute_routing", bucketId,item);
                     readCount++;
                     long cost=System.currentTimeMillis()-startMillis;
                     // Clamping to 1 keeps the tps division below from dividing by zero when no
                     // millisecond has passed yet.
                     if(cost==0) {
                         cost=1;
                     }
                     // Progress is logged only for items read when the elapsed milliseconds are an
                     // exact multiple of 10000, such as 20000. Depending on read timing, a period
                     // may log several times or not at all.
                     if(cost%(10000)==0){
                         int currentCount=writeCount.get();
                         LogUtil.getCoreLog().info("ShuffleKey:{} read:{} writeCount:{} tps:{}",shuffleKey,readCount,currentCount,(currentCount*1000L/cost));
                     }
                     // full chunks are written asynchronously; the chunk is reset for reuse
                     if(chunk.size()>batchSize){
                         // The chunk is serialized and its filters copied on the reading thread
                         // before reset() empties it. The async task therefore holds only these
                         // snapshots. With batchSize 500, a chunk is sent when it reaches 501
                         // items.
                         byte[] bytes= SimpleKryoSerializer.toBytes(chunk);
                         final HashSet filtersCopy=new HashSet(chunk.filters);
                         final int size=chunk.size();
                         // The Thread object is only submitted to the pool as a Runnable, so the
                         // pool's own worker thread runs it.
                         Thread t=new Thread(){
                             @Override
                             public void run() {
                                 srv.writeDataChunk("/_compute_routing",shuffleKey,bytes,filtersCopy);
                                 shuffleStat.writeCount.addAndGet(size);
                                 writeCount.addAndGet(size);
                             }
                         };
                         t.setName("WanShuffle-write-"+DateUtil.format(new Date(),"yyyyMMddHHmmssSSS"));
                         Future f=service.submit(t);
                         futures.add(f);
                         chunk.reset();
                     }
                 }
                 // The collector is closed once the iterator is exhausted or a null item is seen,
                 // before the leftover chunks are written.
                 collector.close();

                 // flush the remaining partially filled chunks
                 writeBuffer.regionToChunkBuffer.entrySet().forEach(r->{
                     r.getValue().chunkMap.entrySet().forEach(_chunkEntry->{
                         KValueWriteChunk<WanShuffleItem> chunk=_chunkEntry.getValue();
                         // Leftover chunks are written synchronously on the consumer thread, while
                         // pool writes from the read loop may still be running. Both paths add to
                         // writeCount and shuffleStat.writeCount.
                         byte[] chunkBytes= SimpleKryoSerializer.toBytes(_chunkEntry.getValue());
                         srv.writeDataChunk("/_compute_routing",shuffleKey,chunkBytes,chunk.filters);
                         srv.getDataSize(shuffleKey);
                         shuffleStat.writeCount.addAndGet(chunk.size());
                         writeCount.addAndGet(chunk.size());
                         LogUtil.getCoreLog().info("Last chunk for region:{} size:{}",regionPath,chunk.kValueList.size());
                         chunk.reset();
                     });

                 });
                 LogUtil.getCoreLog().info("Totally write data to computing grid,path:{},read count:{},write count:{}",regionPath,readCount,writeCount.get());
                 // Waits for every asynchronous write only after the flush. The first failed write
                 // is rethrown as ADFException, and the pool is still shut down below.
                 for(Future f:futures){
                     try {
                         f.get();
                     } catch (Exception e) {
                         LogUtil.getCoreLog().error("",e);
                         throw  new ADFException(e);
                     }
                 }
                 } finally {
                 // On the normal path every submitted write has completed, so shutdownNow only
                 // releases the pool threads.
                 service.shutdownNow();
                 }
                 futures.clear();
             }
         };
         return consumer;

     }

    /**
     * Shuffles one set of source buckets with the default consumer by delegating to the
     * five-argument overload.
     */
    public final static WanStreamResultCollector wanDataShuffle(final String shuffleKey,final String regionPath,final Set<Integer> sourceBucketIds,final WanShuffleParam param,Map<Integer, String> bucketToServerRouting,final int computeRoutingMaxBucket, final int batchSize, final CurationContext.WanShuffleStatus shuffleStat) {


       Consumer<WanStreamResultCollector> consumer=defaultConsumer(shuffleKey,regionPath,bucketToServerRouting,batchSize,computeRoutingMaxBucket,shuffleStat);
       return wanDataShuffle(regionPath,sourceBucketIds,param,consumer,shuffleStat);

    }

    /**
     * Runs one shuffle per server's bucket set on a parallel stream, all sharing the same consumer
     * instance. Each run gets its own collector, and its received rows and bytes are summed into
     * the returned count-only collector.
     */
    public final static WanStreamResultCollector wanDataShuffle(final String shuffleKey, final String regionPath, final RegionPartition partition, final WanShuffleParam param, Map<Integer, String> bucketToServerRouting, final int computeRoutingMaxBucket, final int batchSize, final CurationContext.WanShuffleStatus shuffleStat) {

        Consumer<WanStreamResultCollector> consumer=defaultConsumer(shuffleKey,regionPath,bucketToServerRouting,batchSize,computeRoutingMaxBucket,shuffleStat);
        AtomicInteger rows=new AtomicInteger();
        AtomicInteger bytes=new AtomicInteger();
        partition.bucketIdsPerServer.parallelStream().forEach(bucketIds->{
            WanStreamResultCollector collector0=wanDataShuffle(regionPath,bucketIds,param,consumer,shuffleStat);
            rows.addAndGet(collector0.receivedRows);
            bytes.addAndGet(collector0.getReceivedBytes());
        });
        return new WanStreamResultCollector(rows.get(),bytes.get());

    }

    /**
     * Core shuffle: the consumer drains the collector on a single-thread executor while this
     * thread streams data into it. The method returns after both sides finish, and consumer
     * failures reach the caller as ADFException.
     */
    public final static WanStreamResultCollector wanDataShuffle(final String regionPath, final Set<Integer> srcBucketIds, final WanShuffleParam param, final Consumer<WanStreamResultCollector> consumer, final CurationContext.WanShuffleStatus shuffleStat) {

        long startMillis=System.currentTimeMillis();
        WanStreamResultCollector collector = new WanStreamResultCollector(10240,regionPath,shuffleStat);
        ExecutorService service = Executors.newSingleThreadExecutor(new CurationUtils.ShuffleThreadFactory());

        Future f = service.submit(new Runnable() {
            @Override
            public void run() {
                try{
                    consumer.accept(collector);
                }catch (Exception | Error e){

                    // Before rethrowing, the collector is closed, so the failure surfaces through
                    // f.get() below.
                    LogUtil.getCoreLog().error("Region:{}",new Object[]{regionPath,e});
                    collector.doClose();
                    throw new ADFException(e);
                }
            }
        });

        byte[] paramBytes = SimpleKryoSerializer.toBytes(param);
        IWanDataStreamService srv = IBizExt.lookup(IWanDataStreamService.class);
        try {
        // The consumer is submitted first, so it is already draining while retreiveDataStream
        // pushes data into the collector.
        srv.retreiveDataStream(regionPath, paramBytes, srcBucketIds, collector);

        try {
            // Waits for the consumer; its exception arrives wrapped and is rethrown as
            // ADFException. The finally block always calls shutdownNow, even when the stream call
            // itself throws.
            f.get();
        } catch (InterruptedException e) {

            LogUtil.getCoreLog().error(regionPath,e);

            throw new ADFException(e);
        } catch (Exception e) {
            LogUtil.getCoreLog().error(regionPath,e);
            throw new ADFException(e);

        }
        } finally {
        service.shutdownNow();
        }
        long cost=System.currentTimeMillis()-startMillis;
        LogUtil.getCoreLog().info("WanShuffle on {}  executed cost:{},rows:{}, bytes:{}",regionPath,cost,collector.getReceivedRows(),collector.getReceivedBytes());



        return collector;
    }
    /**
     * Reads data for shuffleKey from "/_compute_routing", limited to the given filters, into a
     * collector built from param.columns. The supplied consumer drains it on its own thread. The
     * consumer's exceptions are not caught inside the task; they reach the caller through
     * future.get() as ADFException.
     */
    public final static ComputingStreamResultCollector getSubRegionDataByFK(String shuffleKey, WanShuffleParam param,Set<String> filters,Consumer<ResultCollector> consumer){

        long startMillis=System.currentTimeMillis();
        byte[] paramBytes=SimpleKryoSerializer.toBytes(param);
        ComputingStreamResultCollector collector=new ComputingStreamResultCollector(shuffleKey,param.columns);
        ExecutorService service=Executors.newSingleThreadExecutor(new CurationUtils.ShuffleThreadFactory());

        Future future=service.submit(new Runnable() {
            @Override
            public void run() {
                consumer.accept(collector);
            }
        });

        IWanDataStreamService srv=IBizExt.lookup(IWanDataStreamService.class);
        try {
        srv.getRegionDataByFK("/_compute_routing",shuffleKey,paramBytes,filters,collector);

        try {
            future.get();
        } catch (Exception e) {
            LogUtil.getCoreLog().error(shuffleKey,e);
            throw new ADFException(e);
        }
        } finally {
        service.shutdownNow();
        }
        long cost=System.currentTimeMillis()-startMillis;
        LogUtil.getCoreLog().info("Relation data shuffle byFK using shuffleKey:{}  executed cost:{},rows:{}, bytes:{}",shuffleKey,cost,collector.getReceivedRows(),collector.getReceivedBytes());

        return collector;

    }
    /**
     * getDataSize, clear and getIndexSize each look up the stream service and return its result
     * unchanged.
     */
    public final static int getDataSize(String regionPath){
        IWanDataStreamService srv=IBizExt.lookup(IWanDataStreamService.class);
        return srv.getDataSize(regionPath);
    }
    public final static int clear(String regionPath){
        IWanDataStreamService srv=IBizExt.lookup(IWanDataStreamService.class);
        return srv.clear(regionPath);
    }

    public static final int getIndexSize(String regionPath) {
       IWanDataStreamService srv=IBizExt.lookup(IWanDataStreamService.class);
       return srv.getIndexSize(regionPath);
    }

    public static final String pdxToFK(PdxInstance pdx, String... columns){
        StringBuilder builder=new StringBuilder();
        for(String fn:columns){
            if(pdx.hasField(fn)){
                Object value=pdx.getField(fn);
                builder.append(value).append("@@");
            }
        }
        return builder.toString();
    }
    public static final String pdxToFK(Map map, String... columns){
        StringBuilder builder=new StringBuilder();
        for(String fn:columns){
            if(map.containsKey(fn)){
                Object value=map.get(fn);
                if(value!=null) {
                    builder.append(StringUtils.trim(value.toString())).append("@@");
                }else{
                    builder.append(value).append("@@");
                }
            }
        }
        return builder.toString();
    }
    /**
     * Joins the three paths and each expression's parts with "-", then hashes the result to 32 hex
     * characters. An expression contributes column, then either joinPath and joinColumn or
     * textValue. For example, "/a", "/v", "/r" and one expression with column c, empty joinPath
     * and textValue t join to "/a-/v-/r-c-t". The key depends on the map's iteration order.
     */
    public static final String genShuffleKey(String mainPath,String viewPath,String relPath, final Map<String, CurationContext.RelationExpression> exprMap) {
        List<String> list = new ArrayList<>();
        list.add(mainPath);
        list.add(viewPath);
        list.add(relPath);

        if (exprMap != null)
            exprMap.values().forEach(item -> {
                if (item != null) {
                    list.add(item.column);
                    if (!StringUtils.isEmpty(item.joinPath)) {
                        list.add(item.joinPath);
                        list.add(item.joinColumn);
                    }
                    else {

                        list.add(item.textValue);
                    }

                }
            });
        // StringUtils.join writes null elements as empty strings, so a null path still leaves its
        // "-" separator.
        String joinKey = StringUtils.join(list.toArray(), "-");
        String  shuffleKey = DigestUtils.md5Hex(joinKey);
                LogUtil.getCoreLog().info("Generate shuffle key:{} for mainPath:{},viewPath:{},relPath:{},exprMap:{},joinedKey:{}", shuffleKey,mainPath, viewPath,relPath, exprMap,joinKey);
        return shuffleKey;
    }
}
