/*
 * Remote API bound to the same ID as CCacheSchemaService; both methods run on servers, and
 * checkMetaRegions also carries the path "/_compute_routing".
 */
package com.draledor.adf.curation.grid;

import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;

import java.util.Map;

@RemoteServiceApi(ICCacheSchemaService.ID)
public interface ICCacheSchemaService {

    public final static String ID = "/adf/connector/adf/CCacheSchemaService";

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS, path = "/_compute_routing")
    public String checkMetaRegions(Map<String, Integer> metaRegionNames);

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public String checkRoutingRegion(String routingPath);
}
