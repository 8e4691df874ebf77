/*
 * Declares remote calls that each take a region path, request bytes, knl, limit and a where
 * clause. aggregate runs on the region and also takes a collector argument, while testGroupBy runs
 * with ON_SERVERS and takes no collector.
 */
package com.draledor.adf.connector.adf.client;

import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.draledor.adf.config.annotations.Collector;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;

@RemoteServiceApi("/adf/connector/adf/AggregatorService")
public interface IAggregatorService {
    String ID = "/adf/connector/adf/AggregatorService";

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    void aggregate(@Path String regionPath, byte[] requestBytes, int knl, int limit, String whereClause, @Collector ResultCollector collector);

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    void testGroupBy(@Path String regionPath, byte[] requestBytes, int knl, int limit, String whereClause);

}
