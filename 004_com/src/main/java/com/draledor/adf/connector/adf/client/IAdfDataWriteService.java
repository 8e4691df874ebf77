/*
 * Declares one remote call that sends a chunk of bytes to a region, with resultIds marked as the
 * filter set. The call returns nothing and takes no collector.
 */
package com.draledor.adf.connector.adf.client;

import com.draledor.adf.config.annotations.Filters;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;

import java.util.Set;

@RemoteServiceApi("/adf/connector/adf/AdfDataWriteService")
public interface IAdfDataWriteService {

    String ID = "/adf/connector/adf/AdfDataWriteService";

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    void writeDataChunk(@Path String regionPath, byte[] requestData, @Filters(true) Set<Integer> resultIds);
}
