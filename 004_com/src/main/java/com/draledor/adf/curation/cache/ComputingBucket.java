/*
 * Holds one region's rows in memory as serialized byte arrays keyed by a generated int id, plus an
 * index from each key string to the list of ids stored under it. ComputingCache creates each
 * bucket and calls init, which builds both maps and registers the nested ComputingBucketStat as a
 * JMX bean that reads the same maps. put is the writer. getByKey, getObejct, getByFK, count and
 * getObjectByIndex read the maps and throw NullPointerException if called before init, while the
 * size getters return 0.
 */
package com.draledor.adf.curation.cache;

import com.draledor.adf.connector.adf.function.SimpleKryoSerializer;
import com.draledor.adf.curation.jmx.MBeanHelper;
import com.draledor.adf.grid.utils.LogUtil;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

public class ComputingBucket {
    /**
     * JMX view over a bucket. init sets bucket, and every attribute returns 0 while it is null.
     */
    @ManagedResource
    public static class ComputingBucketStat{
        ComputingBucket bucket;
        @ManagedAttribute
        public int getDataSize(){
            return this.bucket!=null?bucket.getDataSize():0;
        }
        @ManagedAttribute
        public int getIndexSize(){
            return this.bucket!=null?bucket.getIndexSize():0;
        }

        @ManagedOperation
        public List top(int topN){
            List items=new ArrayList();
            if(bucket!=null) {
                // Returns null, not an empty list, when topN exceeds 100 or the number of index
                // keys. With 3 keys, top(5) gives null and top(2) gives every row of the first 2
                // keys in the map's iteration order.
                if((topN>100) || (topN>bucket.indexMap.size())) return null;
                bucket.indexMap.values().stream().limit(topN).forEach(ids -> {
                    ids.forEach(new IntConsumer() {
                        @Override
                        public void accept(int id) {
                            byte[] bytes = bucket.dataMap.get(id);
                            Object[] value = SimpleKryoSerializer.toObject(bytes, Object[].class);
                            items.add(Arrays.asList(value));
                        }
                    });
                });
            }
            return items;
        }

    }

    /**
     * A row as handed to callers: its id, the key it was looked up by, and the same byte array
     * held in dataMap.
     */
    public static class BucketItem{
        public BucketItem(int id, String fk, byte[] valueBytes) {
            this.id = id;
            this.fk = fk;
            this.valueBytes = valueBytes;
        }
        int id;
        String fk;
        byte[] valueBytes;
    }

    public static int maxBucket=7;

    String regionPath;
    int                bucketId;
    /**
     * Source of row ids. incrementAndGet makes the first id 1, and clear does not reset it, so ids
     * keep growing across clears.
     */
    AtomicInteger      id = new AtomicInteger();
    Map<String, IntList> indexMap;
    Map<Integer, byte[]>     dataMap;
    File       bucketFile;
    public ComputingBucket(String regionPath){
        this.regionPath = regionPath;
    }

    /**
     * Runs its body once: a second call sees indexMap set and returns, so the maps and the MBean
     * registration named after regionPath are not redone.
     */
    public synchronized void init() {
        if(indexMap!=null)
            return;
        dataMap = new ConcurrentHashMap<>();
        indexMap = new ConcurrentHashMap<>();

        ComputingBucketStat stat = new ComputingBucketStat();
        stat.bucket = this;
        MBeanHelper.registerModelMBean("adf:type=computing,name=" + regionPath, stat);
    }

    public int getDataSize() {
        return dataMap!=null?dataMap.size():0;
    }

    public int getIndexSize() {
        return indexMap!=null?indexMap.size():0;
    }

    /**
     * Builds one BucketItem per id under key, in list order, each with that id's bytes; an unknown
     * key yields an empty list.
     */
    public List<BucketItem> getByKey(String key){
        List<BucketItem> list = new ArrayList<>();
        IntList keys = indexMap.get(key);
        if(keys==null) return list;
        keys.forEach(new IntConsumer() {
            @Override
            public void accept(int index) {
                BucketItem item = new BucketItem(index,key,dataMap.get(index));
                list.add(item);
            }
        });
        return list;
    }

    public synchronized void put(String fkey, byte[] valueBytes){
        int hash = Math.abs(fkey.hashCode());
        int bucketId = hash % maxBucket;
        // Copies the current list, or a fresh empty one, so the list in indexMap is replaced
        // rather than changed in place, and a list a reader already got from indexMap stays as it
        // was.
        IntList indexes = new IntArrayList(getIndexesByFK(fkey));

        int index = nextId();
        indexes.add(index);
        // Only warns; the row is still stored when a key has more than 1000 ids.
        if(indexes.size()>1000){
            LogUtil.getCoreLog().warn("IndexesByFkTooBigWarning, fkey:{} ,IndexesByFk size:{} is too big, please double check join logic,if correct , please ignore this warning",new Object[]{fkey, indexes.size()});
        }
        // The bytes are stored before the index is updated, so a reader that finds the id in
        // indexMap also finds its bytes. For example, a first put for "a" gets id 1 and a later
        // one gets id 2, leaving "a" -> [1, 2].
        dataMap.put(index,valueBytes);

        indexMap.put(fkey, indexes);
    }

    /**
     * The rows of a foreign key given as Kryo bytes of its String; none for an unknown key.
     */
    public List<Object[]> getObejct(byte[] keyBytes){
        List<Object[]> items = new ArrayList<>();
        // The key arrives as Kryo bytes and is decoded to a String before the lookup, so it must
        // equal the fkey given to put.
        IntList ids = indexMap.get(SimpleKryoSerializer.toObject(keyBytes, String.class));
        if(ids==null) return items;
        ids.iterator().forEachRemaining(new IntConsumer() {
            @Override
            public void accept(int id) {
                Object[] value = getObjectByIndex(id);
                items.add(value);
            }
        });
        return items;
    }

    /**
     * Returns the stored IntList itself, not a copy, or null for an unknown key.
     */
    public List<Integer> getByFK(byte[] keyBytes){
        return indexMap.get(SimpleKryoSerializer.toObject(keyBytes, String.class));
    }

    public Object[] getObjectByIndex(int index) {
        byte[] valueBytes = dataMap.get(index);
        Object[] value = SimpleKryoSerializer.toObject(valueBytes,Object[].class);
        return value;
    }


    public int count(String fk) {
        IntList list = indexMap.get(fk);
        return list!=null?list.size():0;
    }

    public Integer nextId() {
        return id.incrementAndGet();
    }

    /**
     * Returns the stored list for fk, or a new empty list that is not added to indexMap.
     */
    public synchronized IntList getIndexesByFK(String fk){
        IntArrayList list = new IntArrayList();
        IntList indexes = indexMap.getOrDefault(fk,list);
        return indexes;
    }

    public void close() {
    }

    /**
     * Empties both maps but keeps them and the MBean, so the bucket stays usable. The null checks
     * allow a call before init.
     */
    public void clear() {
        if(dataMap!=null)
            dataMap.clear();
        if(indexMap!=null)
            indexMap.clear();
    }
}
