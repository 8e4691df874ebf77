/*
 * Remote operations that move a shuffle's data between memory and per-bucket MapDB files and
 * manage the lookup cache in MapDBHelper. saveToDisk groups each foreign key's values into the
 * bucket chosen by its hash and writes them under folder/shuffleKey. loadFromDisk then counts
 * entries in the files for this member's primary buckets and publishes a ShuffleDiskCacheVo as
 * JSON in the /_COMPUTE/SHUFFLE_CACHE region, which MapDBHelper.getByFK needs before it opens any
 * file. clearMapDB, getMapDBInfo and getAllCachedShuffleKey close or report the instances
 * MapDBHelper keeps open.
 */
package com.draledor.adf.curation.cache;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

@RemoteService("/adf/connector/adf/DiskMapService")
public class MapDBService {

    /**从Disk中加载shuffleData*/
    @RemoteMethod
    public Integer loadFromDisk(String folder, String shuffleKey,
                                String mainPath, String viewPath, String regionPath, String columns,
                                String expression, String fk, long timestamp) {

        long start = System.currentTimeMillis();

        File shuffleFolder = new File(folder, shuffleKey);
        // Rejects a shuffleKey that resolves outside folder, e.g. ../x, before any file is
        // touched; both early exits return 0 and publish no metadata.
        if(!isWithinFolder(folder, shuffleFolder)) {

            LogUtil.getCoreLog().error("shuffle Folder:{} is outside folder:{}", shuffleFolder.getAbsolutePath(), folder);
            return 0;
        }
        if(!shuffleFolder.exists()) {

            LogUtil.getCoreLog().error("can't find shuffle Folder:{}", shuffleFolder.getAbsolutePath());
            return 0;
        }

        LogUtil.getCoreLog().info("preparedShuffleMeta shuffleKey:{} ", shuffleKey);
        // Only files named after this member's primary bucket ids are opened.
        Set<Integer> set = MapDBHelper.getLocalBuckets();

        // filled from a parallel stream, so it must be thread-safe
        Map<Integer, Integer> sizeMap = new ConcurrentHashMap<>();
        set.iterator();

        // Each bucket file is opened read-only just to read its entry count and closed again;
        // lookups reopen files lazily through MapDBHelper.
        set.parallelStream().forEach(bucketId -> {

            File file = new File(shuffleFolder, bucketId + "");
            if (file.exists() && file.isFile()) {

                LogUtil.startTimer();
                LogUtil.getCoreLog().info("start open file:{},Thread:{}", file.getAbsolutePath(),Thread.currentThread().getName());
                MapDBInstance<String, byte[]> inst = MapDBHelper.open(String.class, byte[].class, file, true);
                LogUtil.getCoreLog().info("end open file:{},cost:{} Thread:{}", file.getAbsolutePath(), LogUtil.cost(),Thread.currentThread().getName());
                if(inst != null) {

                    sizeMap.put(bucketId, inst.getFileMap().size());
                    LogUtil.getCoreLog().info("file:{},size:{},getSizeCost:{} ,Thread:{}", file.getAbsolutePath(), inst.getFileMap().size(), LogUtil.cost(), Thread.currentThread().getName());

                    inst.close();
                }
            } else {
                // A missing file adds nothing to the total.
                LogUtil.getCoreLog().warn("file:{} not exists!", file.getAbsolutePath());
            }

        });

        // For example, buckets holding 4 and 6 keys give 10. This counts distinct foreign keys,
        // not individual values, because each map entry packs all values of one key.
        Integer totalSize = sizeMap.entrySet().stream().mapToInt(e->e.getValue()).sum();

        ShuffleDiskCacheVo vo = new ShuffleDiskCacheVo();
        vo.setShuffleKey(shuffleKey);
        vo.setMainPath(mainPath);
        vo.setViewPath(viewPath);
        vo.setRegionPath(regionPath);
        // Pipe-separated inputs are stored comma-separated, e.g. a|b becomes a,b.
        vo.setColumns(StringUtils.replace(columns, "|", ","));
        vo.setExpression(StringUtils.replace(expression, "|", ","));
        vo.setFk(StringUtils.replace(fk, "|",","));
        vo.setTimestamp(timestamp);
        vo.setTotalSize(totalSize);
        // Absolute path, so loadByBucketFromDisk resolves bucket files without depending on the
        // working directory.
        vo.setDiskPath(shuffleFolder.getAbsolutePath());

        Region region = RegionHelper.getRegion("/_COMPUTE/SHUFFLE_CACHE");
        String json = JsonUtils.objectToJson(vo);
        // Overwrites any earlier metadata for this shuffleKey; from here getByFK can find the
        // folder.
        region.put(shuffleKey, json);

        long end = System.currentTimeMillis();
        LogUtil.getCoreLog().info("shuffleKey meta:{},cost:{}", vo, (end - start));

        return totalSize;
    }


    @RemoteMethod
    public int clearMapDB(String shuffleKey) {

        // Returns the number of entries held by the closed instances, or 0 when nothing was cached
        // for shuffleKey.
        return  MapDBHelper.clear(shuffleKey);
    }

    @RemoteMethod
    public String getMapDBInfo(String shuffleKey) {

        // Lists each cached bucket key with its entry count, e.g. A_3#120. It appends this
        // member's primary bucket set when a primary bucket has no cached key or the counts
        // differ, e.g. buckets [1, 2] with only A_1 cached. Returns [] when nothing is cached for
        // shuffleKey.
        List<String> list = new ArrayList<>();
        Set<String> set = MapDBHelper.getShuffleKeyCache().get(shuffleKey);
        if(set != null) {

            Iterator<String> it = set.iterator();
            while(it.hasNext()) {

                String shuffleBucketKey = it.next();
                MapDBInstance inst = MapDBHelper.getCmapCache().get(shuffleBucketKey);
                if(inst != null) {

                    shuffleBucketKey += "#" + inst.fileMap.size();
                }
                list.add(shuffleBucketKey);
            }

            String error = "";
            Set<Integer> bucketSet = MapDBHelper.getLocalBuckets();
            Iterator<Integer> bucketIt = bucketSet.iterator();
            while(bucketIt.hasNext()) {

                Integer bucket = bucketIt.next();
                String shuffleBucketKey = MapDBHelper.genShuffleBucketKey(shuffleKey, bucket);
                if(!set.contains(shuffleBucketKey)) {

                    error = bucketSet.toString();
                    break;
                }
            }

            // The size comparison also flags cached keys beyond the primary set.
            if(!error.isEmpty() || bucketSet.size() != set.size()) {
                error = bucketSet.toString();
                list.add(error);
            }
        }
        return list.toString();
    }

    @RemoteMethod
    public List<String> getAllCachedShuffleKey() {

        // One entry per cached shuffleKey as shuffleKey#total, where total sums entry counts over
        // its open bucket instances.
        List<String> list = new ArrayList<>();
        Set<String> set = MapDBHelper.getShuffleKeyCache().keySet();
        if(set != null) {

            Iterator<String> it = set.iterator();
            while(it.hasNext()) {

                String shuffletKey = it.next();
                Set<String> bucketKeys = MapDBHelper.getShuffleKeyCache().get(shuffletKey);
                Iterator<String> bucketKeyIt = bucketKeys.iterator();
                int size = 0;
                while(bucketKeyIt.hasNext()) {

                    String shuffleBucketKey = bucketKeyIt.next();
                    MapDBInstance inst = MapDBHelper.getCmapCache().get(shuffleBucketKey);
                    if(inst != null) {

                        size += inst.fileMap.size();
                    }
                }
                list.add(shuffletKey + "#" + size);
            }
        }
        return list;
    }

    @RemoteMethod
    public void saveToDisk(String shuffleKey, String folder) {

        // Writes the in-memory shuffle region for shuffleKey into one MapDB file per bucket under
        // folder/shuffleKey, creating the folder when needed.
        ComputingCache cache = ComputingCache.getCache();
        ComputingBucket bucket = cache.getRegion(shuffleKey);

        File shuffleFolder = new File(folder, shuffleKey);
        if(!isWithinFolder(folder, shuffleFolder)) {

            LogUtil.getCoreLog().error("shuffle Folder:{} is outside folder:{}", shuffleFolder.getAbsolutePath(), folder);
            return;
        }
        if(!shuffleFolder.exists()) {

            shuffleFolder.mkdirs();
        }

        Map<Integer, Map<String, byte[]>> bucketsData =  new HashMap<>();

        // A bucket's pending entries are flushed every 10000 keys to bound memory; the map is
        // cleared after each flush, so its size counts up from 0 again.
        int batchSize = 10000;
        Integer totalBucket = MapDBHelper.getTotalBucketNumber();

        bucket.indexMap.entrySet().forEach(e-> {

            String fk = e.getKey();
            List<ComputingBucket.BucketItem> list = bucket.getByKey(fk);
            byte[][]  byteArr = new byte[list.size()][];
            for(int i = 0; i < byteArr.length; ++i) {

                byteArr[i] = list.get(i).valueBytes;
            }
            // Same formula as MapDBHelper.getByFK, so readers compute the file that holds fk.
            Integer fkBucketId = Math.abs(fk.hashCode() % totalBucket);
            // All values of one key are packed into a single entry.
            byte[] encodedBytes = MapDBHelper.encodeValues(byteArr);

            Map<String, byte[]> bucketData = bucketsData.get(fkBucketId);
            if(bucketData == null) {
                bucketData = new HashMap<>();
            }
            bucketData.put(fk, encodedBytes);
            bucketsData.put(fkBucketId, bucketData);

            if(bucketsData.get(fkBucketId).size() % batchSize == 0) {
                saveToMapDB(shuffleFolder, fkBucketId, bucketsData.get(fkBucketId));
                bucketsData.get(fkBucketId).clear();
                LogUtil.getCoreLog().info("bucketId:{} save :{}", fkBucketId, batchSize);
            }
        });

        // Flushes the remainders, e.g. 25000 keys in one bucket are written as 10000, 10000 and
        // then 5000 here.
        Iterator<Integer> it = bucketsData.keySet().iterator();
        while(it.hasNext()) {

            Integer bucketId = it.next();
            Map<String, byte[]> data = bucketsData.get(bucketId);
            if(data.size() > 0) {
                saveToMapDB(shuffleFolder, bucketId, data);
                LogUtil.getCoreLog().info("bucketId:{} last save :{}", bucketId, data.size());
                data.clear();
            }
        }
        bucketsData.clear();
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The added
     * trailing separator keeps a sibling such as /data2 from passing as inside /data. Any
     * IOException counts as outside.
     */
    private static boolean isWithinFolder(String folder, File target) {
        try {
            String basePath = new File(folder, ".").getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void saveToMapDB(File parentFolder, Integer bucketId, Map<String, byte[]> data) {

        File file = new File(parentFolder, bucketId + "");
        // Opened writable so the file is created on the first flush; later batches for the same
        // bucket reopen it and add to the keys already stored.
        MapDBInstance<String, byte[]> inst = MapDBHelper.open(String.class, byte[].class, file);
        try {
            Map<String, byte[]> map = inst.getFileMap();
            map.putAll(data);
        } finally {
            // Closing in finally releases the file even if putAll fails, so the next batch can
            // reopen it.
            inst.close();
        }
    }
}
