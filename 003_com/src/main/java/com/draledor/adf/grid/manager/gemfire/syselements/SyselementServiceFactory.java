/*
 * Hands out a new SyselementService for one of three user-defined system regions on each call;
 * each instance holds only its path, so separate instances for the same path behave alike.
 */
package com.draledor.adf.grid.manager.gemfire.syselements;

import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.support.management.DiskRequest;
import com.draledor.adf.grid.support.management.PathRequest;

public class SyselementServiceFactory {
    /**
     * Region paths under /_ADF/USERDEFINE; UDFPathsDependancy removes a path's entries from the
     * paths region and the user attribute region.
     */
    public static final String udf_path = "/_ADF/USERDEFINE/PATHS";
    public static final String udf_diskstore = "/_ADF/USERDEFINE/DISKSTORES";
    public static final String udf_user_attribute = "/_ADF/USERDEFINE/USERATTRIBUTES";

    public static final SyselementService<String, PathRequest> getUDFPathService(){
        return new SyselementService<>(udf_path);
    }

    public static final SyselementService<String,DiskRequest> getUDFDiskStoreService(){
        return new SyselementService<>(udf_diskstore);
    }

    public static final SyselementService<String,RegionDefine_v3> getUDFAttributeService(){
        return new SyselementService<>(udf_user_attribute);
    }
}
