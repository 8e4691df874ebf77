/*
 * Declares the remote operations used to stream and cache region data, with annotations giving
 * each call's dispatch. Methods without @RemoteServiceId fall under the interface-level ID; the
 * others name CacheServiceId or DiskCacheId. ON_REGION methods take a @Path region and, apart from
 * writeDataChunk, a @Collector that receives the results. ON_SERVERS methods take plain arguments,
 * and several pair a SUM collector type with the "/_compute_routing" path.
 */
package com.draledor.adf.connector.adf.client;

import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.draledor.adf.config.annotations.Collector;
import com.draledor.adf.config.annotations.Filters;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;
import com.draledor.adf.config.annotations.RemoteServiceId;

import java.util.List;
import java.util.Map;
import java.util.Set;

@RemoteServiceApi(IWanDataStreamService.ID)
public interface IWanDataStreamService {
    public static final String ID = "/adf/connector/adf/WanDataStreamService";
    /**
     * Service ID named by the in-memory chunk, size, clear and info methods below.
     */
    public static final String CacheServiceId = "/adf/connector/adf/ComputingCacheService";
    /**
     * Service ID named by the save, load and inspect methods in the mapDB group below.
     */
    public static final String DiskCacheId = "/adf/connector/adf/DiskMapService";

    /**
     * Result chunks reach the caller only through rc, since the method returns void; sql is passed
     * as raw bytes.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    public void retreiveDataStream(@Path String regionPath,
            byte[] sql,
            @Collector ResultCollector rc);

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    public void retreiveDataStream(@Path String regionPath,
            byte[] sql, @Filters(true) Set<Integer> fks,
            @Collector ResultCollector rc);

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    public void retreiveDataStreamWithFilter(@Path String regionPath,
            byte[] filterDto,
            @Filters Set<Integer> random_col,
            @Collector ResultCollector rc);

    /**
     * Writes chunks under fk with no collector, so the caller gets no result back.
     */
    @RemoteServiceId(CacheServiceId)
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    public void writeDataChunk(@Path(true) String regionName, String fk, byte[] chunks, @Filters(true) Set<Integer> keys);

    @RemoteServiceId(CacheServiceId)
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    public void getRegionDataByFK(@Path(true) String regionName, String fk, byte[] chunks, @Filters(true) Set<String> keys,
            @Collector ResultCollector collector);

    /**
     * SUM collector type: the int results from the servers are added together into one total.
     */
    @RemoteServiceId(CacheServiceId)
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS, collectorType = RemoteMethod.CollectorTypes.SUM, path = "/_compute_routing")
    public int getDataSize(String regionName);

    @RemoteServiceId(CacheServiceId)
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS, collectorType = RemoteMethod.CollectorTypes.SUM, path = "/_compute_routing")
    public int getIndexSize(String regionName);

    @RemoteServiceId(CacheServiceId)
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS, collectorType = RemoteMethod.CollectorTypes.SUM, path = "/_compute_routing")
    public int clear(String regionName);

    /**
     * Unlike the SUM methods above, this one sets no collector type and no path.
     */
    @RemoteServiceId(CacheServiceId)
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public Map<String, Long> getCacheInfo();



    //mapDB save and load
    @RemoteServiceId(DiskCacheId)
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS, path = "/_compute_routing")
    public void saveToDisk(String regionName,String shuffleKey);

    /**
     * Tuning values such as sizes and capacities are passed as strings; only lastAccessTime is
     * numeric.
     */
    @RemoteServiceId(DiskCacheId)
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS, path = "/_compute_routing")
    public void loadFromDisk(String regionName,String dbPath,String dbFile,String maxFileSize,String cacheCapacity,String batchSize,String loadFactor,String reIndexCapacity,long lastAccessTime);


    @RemoteServiceId(DiskCacheId)
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS, path = "/_compute_routing")
    public int clearMapDB(String regionName);


    @RemoteServiceId(DiskCacheId)
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS, path = "/_compute_routing")
    public String getMapDBInfo(String regionName);

    @RemoteServiceId(DiskCacheId)
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS, path = "/_compute_routing")
    public List<String> getAllCachedShuffleKey();





}
