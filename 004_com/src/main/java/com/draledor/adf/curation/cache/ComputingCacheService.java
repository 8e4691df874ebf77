/*
 * Remote service over the ComputingCache singleton. Callers write serialized chunks of keyed rows
 * into a region's bucket, stream rows back for a set of keys, read sizes and clear regions. Each
 * method gets its bucket with ComputingCache.getRegion, which creates and registers an empty
 * bucket for a path not seen before, so size queries and clear have that effect too.
 * getRegionDataByFK merges in-memory rows with rows from MapDBHelper and streams them through a
 * ComputingStreamingResultSender, while dumpData sends results straight through the function
 * context's ResultSender.
 */
package com.draledor.adf.curation.cache;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.gemstone.gemfire.internal.cache.execute.InternalRegionFunctionContext;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.connector.adf.function.KValueWriteChunk;
import com.draledor.adf.connector.adf.function.SimpleKryoSerializer;
import com.draledor.adf.connector.adf.function.WanShuffleParam;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.WorkPathHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RemoteService("/adf/connector/adf/ComputingCacheService")
public class ComputingCacheService {

    public static final String routing = ComputingConstant.COMPUTING_ROUTING;

    @RemoteMethod()
    public void writeDataChunk(String regionPath, byte[] chunkBytes){
        long startTime = System.currentTimeMillis();
        KValueWriteChunk<WanShuffleItem> chunk = SimpleKryoSerializer.toObject(chunkBytes,KValueWriteChunk.class);
        ComputingCache cache = ComputingCache.getCache();
        ComputingBucket bucket = cache.getRegion(regionPath);
        // Each item goes through the synchronized ComputingBucket.put, so the rows of one chunk
        // get increasing ids in list order.
        chunk.kValueList.iterator().forEachRemaining(kv -> bucket.put(kv.fkValue,kv.values));
        long cost = System.currentTimeMillis() - startTime;
        // A zero elapsed time becomes -1 to avoid dividing by zero, which makes the logged tps
        // negative.
        cost = cost==0?-1:cost;
        // tps uses the bucket's total row count, not this chunk's size: 5000 rows in the bucket
        // after 50 ms logs 100000.
        LogUtil.getCoreLog().info("dataSize:{} indexSize:{} tps:{}",new Object[]{bucket.getDataSize(),bucket.getIndexSize(),bucket.getDataSize()*1000/cost});
        LogUtil.getCoreLog().info("Region:{} wan data chunk {} received ",new Object[]{regionPath,chunk.kValueList.size()});
        return;
    }

    @RemoteMethod()
    public void dumpData(String regionPath){
        ComputingCache cache = ComputingCache.getCache();
        ComputingBucket bucket = cache.getRegion(regionPath);

        String work = ADFConfigHelper.getWorkPath();
        // The work path for regionPath is checked before any result is sent.
        WorkPathHelper.verifyPath(work,regionPath,true);
        try {
            ResultSender sender = ADFServiceContext.getFunctionContext().getResultSender();
            LogUtil.getCoreLog().info(">>index:"+bucket.indexMap.size());
            // Sends at most 100 keys, each as a "key count" string followed by one list per row. A
            // failure on one key is logged and the next key is still sent.
            bucket.indexMap.entrySet().stream().limit(100).forEach(entry->{
                try {
                    LogUtil.getCoreLog().info(">>"+entry.getKey()+" "+entry.getValue().size());
                    sender.sendResult(entry.getKey()+" "+entry.getValue().size());
                    for(int i=0;i<entry.getValue().size();i++){
                        int rowId = entry.getValue().getInt(i);
                        byte[] bytes = bucket.dataMap.get(rowId);
                        Object[] otherValue = SimpleKryoSerializer.toObject(bytes,Object[].class);
                        sender.sendResult(Arrays.asList(otherValue));
                        LogUtil.getCoreLog().info(">>"+Arrays.asList(otherValue));
                    }
                }catch(Exception ex){
                    LogUtil.getCoreLog().error("",ex);
                }
            });

            // The "Done" last result ends the stream. Any exception that escapes to the outer
            // catch is logged and rethrown as RuntimeException.
            sender.lastResult("Done");
        }catch (Exception e) {
                LogUtil.getCoreLog().error("", e);
                throw new RuntimeException(e);
        }
    }

    @RemoteMethod
    public int getDataSize(String regionPath){
        ComputingCache cache = ComputingCache.getCache();
        ComputingBucket bucket = cache.getRegion(regionPath);
        return bucket.getDataSize();
    }

    @RemoteMethod
    public int getIndexSize(String regionPath){
        ComputingCache cache = ComputingCache.getCache();
        ComputingBucket bucket = cache.getRegion(regionPath);
        return bucket.getIndexSize();
    }

    @RemoteMethod()
    public void getRegionDataByFK(String shuffleKey, byte[] paramBytes){
        long startTime = System.currentTimeMillis();

        InternalRegionFunctionContext context = (InternalRegionFunctionContext)ADFServiceContext.getFunctionContext();
        // The keys to fetch come from the function call's filter. A null filter sends no rows but
        // still ends the stream.
        Set<String> keys = (Set<String>) context.getFilter();

        WanShuffleParam param = SimpleKryoSerializer.toObject(paramBytes,WanShuffleParam.class);

        ComputingCache cache = ComputingCache.getCache();
        ComputingBucket bucket = cache.getRegion(shuffleKey);

        // size counts only in-memory rows. The sender reports it as memory and reports rowCount
        // minus it as disk.
        int size = keys!=null? keys.stream().mapToInt(k->bucket.count(k)).sum():0;
        ComputingStreamingResultSender sender = new ComputingStreamingResultSender(context.getResultSender(),size,startTime,shuffleKey, param);

        if(keys!=null){
            // For each key, the in-memory rows are sent before the MapDB rows of the same key.
            keys.iterator().forEachRemaining(k->{
                List<ComputingBucket.BucketItem> list = bucket.getByKey(k);
                list.iterator().forEachRemaining(item->sender.send(item.id,item.valueBytes));
                List<ComputingBucket.BucketItem> diskList = MapDBHelper.getByFK(shuffleKey, k);
                diskList.iterator().forEachRemaining(item->sender.send(item.id,item.valueBytes));
            });
        }
        if(keys!=null && keys.size()>0 && sender.rowCount==0){
            LogUtil.getCoreLog().info("shuffleKey:{},keys:{}", new Object[]{shuffleKey,keys.iterator().next()});
        }
        // Always called, so the caller gets a last result even when no row was sent.
        sender.lastSend();
    }

    @RemoteMethod()
    public int clear(String shuffleKey){
        ComputingCache cache = ComputingCache.getCache();
        ComputingBucket bucket = cache.getRegion(shuffleKey);

        // The in-memory count is read before clearing. The MapDB count is added only when
        // MapDBHelper still holds the key, and the sum is returned.
        int size = bucket.getDataSize();
        bucket.clear();
        cache.remove(shuffleKey);

        if(MapDBHelper.getShuffleKeyCache().containsKey(shuffleKey)) {
            size += MapDBHelper.clear(shuffleKey);
        }
        return size;
    }

    @RemoteMethod()
    public Map<String,Long> getCacheInfo(){
        Map map = new ConcurrentHashMap();
        ComputingCache cache = ComputingCache.getCache();
        Set<Map.Entry<String, ComputingBucket>> set = cache.regionMap.entrySet();
        // Reads regionMap directly without the cache's lock, giving the row count of each region
        // present during iteration.
        set.iterator().forEachRemaining(item->map.put(item.getKey(),(long)item.getValue().getDataSize()));
        return map;
    }

    @RemoteMethod()
    public void initMetaRegion(){
        CacheFactory.getAnyInstance().getRegion("");

    }

}
