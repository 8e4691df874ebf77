/*
 * Declares two remote calls run with ON_SERVERS, each returning a String. checkMetaRegions sends a
 * String-to-Integer map and names the path "/_compute_routing", and checkRoutingRegion sends a
 * single db string.
 */
package com.draledor.adf.connector.adf.client;

import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;

import java.util.Map;

@RemoteServiceApi(ICCacheSchemaService.ID)
public interface ICCacheSchemaService {

    String ID = "/adf/connector/adf/CCacheSchemaService";

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS, path = "/_compute_routing")
    String checkMetaRegions(Map<String, Integer> cached);

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    String checkRoutingRegion(String db);

}
