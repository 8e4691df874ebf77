/*
 * Declares the remote calls for reading region data: counting rows, fetching metadata and schema,
 * and streaming rows by column list, request bytes, primary keys or query. Each method's
 * @RemoteMethod sets its invocation type. @Path marks the region path argument, @Filters(true)
 * marks the filter set, and @Collector marks the ResultCollector argument.
 */
package com.draledor.adf.connector.adf.client;

import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.cache.query.internal.types.StructTypeImpl;
import com.draledor.adf.config.annotations.Collector;
import com.draledor.adf.config.annotations.Filters;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;
import com.draledor.adf.connector.adf.function.RegionMetaData;

import java.util.Set;

@RemoteServiceApi("/adf/connector/adf/AdfDataStreamService")
public interface IAdfDataStreamService {

    String ID = "/adf/connector/adf/AdfDataStreamService";

    /**
     * Runs on the region, with the SUM collector type for the returned int.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION, collectorType = RemoteMethod.CollectorTypes.SUM)
    int count(@Path String regionPath);

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    RegionMetaData getRegionMetaData(@Path String regionPath, @Collector ResultCollector collector);

    /**
     * offset, limit and timeoutSeconds are passed as plain arguments next to the column list and
     * the where clause, and resultIds is the filter set.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    void getRegionData(@Path String regionPath, String[] columns, String whereClause, long timeoutSeconds, int offset, int limit, @Filters(true) Set<Integer> resultIds, @Collector ResultCollector collector);


    /**
     * Takes the request as one byte array in place of the separate arguments of getRegionData.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    void getRegionData_V2(@Path String regionPath, byte[] requestValue, @Filters(true) Set<Integer> resultIds, @Collector ResultCollector collector);

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    void getSubRegionData(@Path String regionPath, String[] columns, byte[] requestValue, int knl, @Collector ResultCollector collector);

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    StructTypeImpl getRegionSchema(@Path String regionPath);

    /**
     * Unlike the other region calls, the filter set here holds String keys instead of Integer ids.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    void getRegionDataByPK(@Path String regionPath, String[] columns, int options, @Filters(true)Set<String> keys, @Collector ResultCollector collector);

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    void getRegionDataByQuery(@Path String regionPath, String[] columns, String filter, byte[] requestBytes, int limit, @Collector ResultCollector collector);
}
