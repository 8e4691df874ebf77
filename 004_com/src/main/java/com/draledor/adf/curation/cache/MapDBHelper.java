/*
 * Serves per-bucket MapDB files as a lookup cache for shuffled data. open creates or opens a file
 * database holding one hash map of String keys to byte[] values, and encodeValues and decodeValues
 * pack several values for one foreign key into a single byte[] entry. getByFK maps a foreign key
 * to a bucket id and decodes the stored entry. Before that it lazily loads the bucket's file
 * through loadByBucketFromDisk, using the disk path published in the /_COMPUTE/SHUFFLE_CACHE
 * region. Open instances live in cmapCache keyed by shuffleKey_bucketId, and shuffleKeyCache lists
 * those keys per shuffleKey so clear can close them together.
 */
package com.draledor.adf.curation.cache;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.LocalDataSet;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.Util;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.util.ConcurrentHashSet;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;

public class MapDBHelper {

    /**ShuffleKey在Cluster里的缓存Catalog*/
    private final static Map<String, Set<String>> shuffleKeyCache = new ConcurrentHashMap<>();

    /*** MapDB在Cluster里的缓存Catalog*/
    private final static Map<String, MapDBInstance> cmapCache = new ConcurrentHashMap<>();

    /**
     * Bucket count of the /_compute_routing partitioned region, cached here; zero means not read
     * yet, and getByFK and loadByBucketFromDisk fill it on first use.
     */
    public static int totalBuckets = 0;

    /**
     * Serializers that open passes to MapDB, looked up by the requested key and value classes;
     * only String and byte[] are registered, which are the types every caller in these files uses.
     */
    static Map<Class, Serializer> serializerMap = new HashMap();

    static {
        serializerMap.put(String.class, Serializer.STRING);
        serializerMap.put(byte[].class, Serializer.BYTE_ARRAY);
    }

    /*** 打开或者新建MapDB文件 */
    public final static  <K, V> MapDBInstance<K, V> open(Class<K> kClass, Class<V> vClass, File file) {
        // Opens writable; saveToMapDB in MapDBService relies on this path to create a bucket file
        // on its first write.
        return open(kClass, vClass, file, false);
    }

    /*** 打开或者新建MapDB文件 */
    public final static  <K, V> MapDBInstance<K, V> open(Class<K> kClass, Class<V> vClass, File file, boolean readonly) {
        // Memory-mapped file store, closed at JVM shutdown so an instance still held in cmapCache
        // also releases its file.
        DBMaker.Maker maker = DBMaker.fileDB(file).fileMmapEnable().fileMmapEnableIfSupported()
                .fileMmapPreclearDisable().closeOnJvmShutdown().cleanerHackEnable();

        if(readonly) {

            // Loaders in these files open read-only and check beforehand that the file exists;
            // only the writable path used by saveToMapDB creates files.
            maker.readOnly();
        }
        DB db = maker.make();
        // if not exist will be created automatically
        HTreeMap<K, V> map = db.hashMap("cache", serializerMap.get(kClass), serializerMap.get(vClass)).createOrOpen();

        MapDBInstance<K, V> inst = new MapDBInstance(db, map);
        return inst;
    }

    /*** 通过shuffleKey和foreignKey查询 */
    public final static List<ComputingBucket.BucketItem> getByFK(String shuffleKey, String fk) {

        // Returns an empty list when the shuffle has no metadata in the region, when the bucket
        // count is still zero or when fk is null; otherwise it returns one item per value stored
        // for fk.
        List<ComputingBucket.BucketItem> list = new ArrayList<>();
        Region region = RegionHelper.getRegion("/_COMPUTE/SHUFFLE_CACHE");
        // The region entry is written by MapDBService.loadFromDisk; without it no disk path is
        // known, so nothing is looked up.
        if (region != null && region.containsKey(shuffleKey)) {
            if (MapDBHelper.totalBuckets == 0) {
                MapDBHelper.totalBuckets = MapDBHelper.getTotalBucketNumber();
                LogUtil.getCoreLog().info("set totalBuckets:{} on getByFK", MapDBHelper.totalBuckets);
            }

            //默认load shuffleKey 里的DataSet
            String shuffleBucketKey = shuffleKey;
            if (MapDBHelper.totalBuckets != 0 && fk != null) {
                // 计算bucketKey
                Integer bucketId = Math.abs(fk.hashCode() % MapDBHelper.totalBuckets);
                // Same bucket formula saveToDisk uses to pick the file. For example, hashCode -7
                // with 5 buckets gives -7 % 5 = -2, abs 2, key shuffleKey_2; taking abs after the
                // remainder keeps the id within 0..totalBuckets-1.
                shuffleBucketKey = MapDBHelper.genShuffleBucketKey(shuffleKey, bucketId);
                // 如果ShuffleKey在Cluster缓存里没有有效的mapDB, 则登盘reload
                if (!MapDBHelper.cmapCache.containsKey(shuffleBucketKey)) {

                    Set<Integer> set = MapDBHelper.getLocalBuckets();
                    // A bucket outside this member's primary set is only logged; the load below
                    // still runs.
                    if (!set.contains(bucketId)) {
                        LogUtil.getCoreLog().error("BucketId error ,bucketId:{} fk:{},fkhashCode:{},totalBuckets:{},set:{}-member:{}",
                                bucketId, fk, fk.hashCode(), MapDBHelper.totalBuckets, set, getMemberId());
                    }
                    // loadByBucketFromDisk checks cmapCache again under the class lock, so two
                    // threads that miss at once open the file only once.
                    loadByBucketFromDisk(shuffleKey, bucketId);
                }
                // Reading under the same lock as clear keeps the instance from being closed while
                // its map is read.
                synchronized (MapDBHelper.class) {
                MapDBInstance<String, byte[]> inst = MapDBHelper.cmapCache.get(shuffleBucketKey);
                if (inst != null) {
                    Map<String, byte[]> map = inst.getFileMap();

                    if(map != null) {

                        byte[] encodedBytes = map.get(fk);

                        if (encodedBytes != null) {

                            // One stored entry holds all values for fk, as packed by encodeValues.
                            byte[][] byteArray = MapDBHelper.decodeValues(encodedBytes);

                            for(byte[] valueBytes : byteArray) {

                                ComputingBucket.BucketItem item = new ComputingBucket.BucketItem(-1, fk, valueBytes);

                                list.add(item);
                            }
                        }
                    } else {

                        LogUtil.getCoreLog().error("not found mapDB:{}", inst);
                    }
                } else {

                    LogUtil.getCoreLog().error("member:{} not found shuffleBucketKey:{} in cmapCache:{}",
                            MapDBHelper.getMemberId(), shuffleBucketKey, MapDBHelper.cmapCache);
                }
                }
                return list;
            } else {
                // Reached when the bucket count could not be read or no fk was given; the list
                // stays empty.
                if (MapDBHelper.totalBuckets == 0) {
                    LogUtil.getCoreLog().info("shuffleKey:{} totalBuckets not correct:{}", shuffleKey, MapDBHelper.totalBuckets);
                }
                if (fk == null) {
                    LogUtil.getCoreLog().info("shuffleKey:{} fk is null:{}", shuffleKey, fk);
                }
            }
        }
        return list;
    }

    /**
     * Cache key for one bucket's instance, e.g. shuffle A and bucket 3 give A_3;
     * loadByBucketFromDisk and getMapDBInfo rebuild keys with this same format.
     */
    public static String genShuffleBucketKey(String shuffleKey, Integer bucketId) {

        return shuffleKey + "_" + bucketId;
    }

    /**把values编码为自定义存储格式*/
    public final static byte[] encodeValues(byte[][] valueBytesArray) {
        // Each value is written as a 4-byte big-endian length followed by its bytes, e.g. values
        // of 3 and 5 bytes give 4+3+4+5 = 16 bytes. A null element throws and is rethrown as
        // ADFException.
        ByteBuffer buffer = null;
        try {
            int len = 0;
            for(byte[] valueBytes : valueBytesArray) {

                len += (Integer.BYTES + valueBytes.length);
            }
            buffer = ByteBuffer.allocate(len);

            for (byte[] valueBytes : valueBytesArray) {

                buffer.putInt(valueBytes.length);
                buffer.put(valueBytes);
            }
            buffer.flip();
            // The buffer was allocated at exactly the computed length, so its backing array is the
            // whole encoded result.
            byte[] bytes = buffer.array();
            buffer.clear();
            return bytes;
        } catch (Exception e) {
            throw new ADFException("", e);
        } finally {
            if(buffer != null) {
                buffer.clear();
            }
            buffer = null;
        }
    }

    /**把values各个item解码，并存储为byte[]数组*/
    public final static byte[][] decodeValues(byte[] encodedBytes) {

        // Reads length-prefixed values until the buffer is exhausted. A zero length is skipped, so
        // empty values do not survive a round trip. An empty or truncated input underflows and is
        // rethrown as ADFException.
        ByteBuffer buffer = null;
        boolean usePool = false;
        try {
            buffer = ByteBuffer.wrap(encodedBytes);
            List<byte[]> list = new ArrayList<>();

            do {

                int len = buffer.getInt();
                if (len > 0) {

                    byte[] bytes = new byte[len];
                    buffer.get(bytes);
                    list.add(bytes);
                }
            } while (buffer.hasRemaining());

            byte[][] valueBytesArray = list.toArray(new byte[0][]);
            return valueBytesArray;
        } catch (Exception e) {
            throw new ADFException("", e);
        } finally {
            if(buffer != null) {
                buffer.clear();
            }
        }
    }

    /* 添加到本地进程cache里*/
    public static void addCache(String shuffleKey, String shuffleBucketKey, MapDBInstance inst) {
        // Records the instance and its bucket key under shuffleKey so clear(shuffleKey) can later
        // find and close every bucket opened for that shuffle.
        cmapCache.put(shuffleBucketKey, inst);

        Set<String> bucketKeys = shuffleKeyCache.get(shuffleKey);
        if (bucketKeys == null) {
            bucketKeys = new ConcurrentHashSet<>();
        }
        bucketKeys.add(shuffleBucketKey);
        shuffleKeyCache.put(shuffleKey, bucketKeys);
    }

    /**删除本地进程Cache & 释放文件句柄*/
    public static synchronized int clear(String shuffleKey) {

        // Sums entry counts before closing, so the result is the number of entries released, and 0
        // when nothing is cached for shuffleKey. It shares the class lock with getByFK's read
        // block and loadByBucketFromDisk, so no lookup reads a map being closed.
        Set<String> set = shuffleKeyCache.get(shuffleKey);
        int size = 0;
        if (set != null) {

            Iterator<String> it = set.iterator();
            while (it.hasNext()) {

                String shuffleBucketKey = it.next();
                MapDBInstance inst = cmapCache.get(shuffleBucketKey);
                if (inst != null) {
                    size += inst.fileMap.size();
                    inst.close();
                    LogUtil.getCoreLog().info("closeShuffleBucketKey:{}", shuffleBucketKey);
                } else {
                    LogUtil.getCoreLog().error("inst is null ,key:{},cmapCache:{},shuffleKeyCache:{}", shuffleBucketKey, cmapCache, shuffleKeyCache);
                }
                // The key is removed even when its instance is missing, so cmapCache keeps no
                // entry that shuffleKeyCache no longer lists.
                cmapCache.remove(shuffleBucketKey);
            }
            shuffleKeyCache.remove(shuffleKey);
        }

        return size;
    }

    public static synchronized Integer getTotalBucketNumber() {

        // Bucket count comes from the partition attributes of /_compute_routing; callers treat a
        // zero result as not ready.
        Region region = RegionHelper.getRegion("/_compute_routing");
        PartitionedRegion pregion = ((PartitionedRegion) region);

        int totalBuckets = pregion.getAttributes().getPartitionAttributes().getTotalNumBuckets();
        return totalBuckets;
    }

    public static Set<Integer> getLocalBuckets() {

        Region region = RegionHelper.getRegion("/_compute_routing");
        // Primary buckets hosted on this member for the same region; MapDBService.loadFromDisk
        // opens only the files named after these ids.
        LocalDataSet localRegion = (LocalDataSet) PartitionRegionHelper.getLocalPrimaryData(region);
        Set<Integer> set = localRegion.getBucketSet();
        return set;
    }


    public static synchronized void loadByBucketFromDisk(String shuffleKey, Integer bucketId) {

        String shuffleBucketKey = MapDBHelper.genShuffleBucketKey(shuffleKey, bucketId);
        // Checked again under the class lock because getByFK tests cmapCache before taking it.
        if (cmapCache.containsKey(shuffleBucketKey)) {
            LogUtil.getCoreLog().info("skip init ,already exists:{} ,thread:{}", shuffleBucketKey, Thread.currentThread().getName());
            return;
        }

        Region region = RegionHelper.getRegion("/_COMPUTE/SHUFFLE_CACHE");
        // JSON written by MapDBService.loadFromDisk; its diskPath is the absolute shuffle folder
        // holding one file per bucket id.
        String json = (String) region.get(shuffleKey);
        ShuffleDiskCacheVo vo = JsonUtils.jsonToObject(json, ShuffleDiskCacheVo.class);
        String diskPath = vo.getDiskPath();

        LogUtil.getCoreLog().info("get shuffleDiskCacheVo:{}", vo);
        if (totalBuckets <= 0) {
            totalBuckets = MapDBHelper.getTotalBucketNumber();
            LogUtil.getCoreLog().info("set totalBuckets:{}", totalBuckets);
        }

        LogUtil.getCoreLog().info("loadFromDisk shuffleKey:{} ", shuffleKey);

        Set<Integer> set = MapDBHelper.getLocalBuckets();

        LogUtil.getCoreLog().info("localRegionBucketSet:{}", set);

        set.iterator();

        // Bucket files are named by the bucket id alone, matching saveToMapDB.
        File file = new File(diskPath, bucketId + "");
        if (file.exists() && file.isFile()) {
            // Opened read-only and kept open in the cache until clear closes it.
            MapDBInstance<String, byte[]> inst = MapDBHelper.open(String.class, byte[].class, file, true);
            MapDBHelper.addCache(shuffleKey, shuffleBucketKey, inst);
            LogUtil.getCoreLog().info("addshuffleBucketKey:{}", shuffleBucketKey);
        } else {
            LogUtil.getCoreLog().error("fileNotExists:{},member:{},localBucket:{}", file.getAbsolutePath(), getMemberId(), set);
        }
    }

    /**
     * Returns the live map, not a copy; MapDBService iterates it directly.
     */
    public static Map<String, Set<String>> getShuffleKeyCache() {
        return shuffleKeyCache;
    }

    /**
     * Returns the live map, not a copy; MapDBService reads instances from it directly.
     */
    public static Map<String, MapDBInstance> getCmapCache() {
        return cmapCache;
    }

    /**
     * Distributed member id of this process, used here only in log messages.
     */
    public final static String getMemberId() {
        String memberId = CacheFactory.getAnyInstance().getDistributedSystem().getDistributedMember().getId();
        return memberId;
    }

    /**
     * Opens one bucket file read-only over and over, printing its entry count and a timestamp
     * before closing it each time.
     */
    public static void main(String[] args) {
        String path = "C:\\work\\data\\mapdb\\mapdb\\1";
        File file = new File(path);
        for(int i = 0; i < 10000; ++i) {

            MapDBInstance<String, byte[]> inst = MapDBHelper.open(String.class, byte[].class, file, true);
            System.out.println(inst.fileMap.size() + "-" + System.currentTimeMillis());
            inst.close();
            Util.sleep(1L);
        }
    }
}
