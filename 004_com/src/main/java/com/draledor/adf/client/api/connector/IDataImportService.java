package com.draledor.adf.client.api.connector;

import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;

/**
 * Defines the interface for the function service that imports the data into a new ADF Abstract.
 */
@RemoteServiceApi("/adf/connector/atom/DataImportService")
public interface IDataImportService {
    /**
     * ID repeats the path in the RemoteServiceApi annotation, so the two strings have to change
     * together.
     */
    public static final String ID = "/adf/connector/atom/DataImportService";

    /**
     * The call runs on the servers, and each one imports its own part of the data into the
     * abstract at abstractPath.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    int importData(@Path String path, String schema[], String param, long count, int bundleCount, String abstractPath);
}
