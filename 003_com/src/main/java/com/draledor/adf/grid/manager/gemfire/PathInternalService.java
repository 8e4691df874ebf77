/*
 * Exposes path dependency checks and cleanup as a remote service invoked on servers, with security
 * checking turned off. Each call is delegated to the shared PathDestroyManager, and its
 * RemoteResult is returned unchanged.
 */
package com.draledor.adf.grid.manager.gemfire;

import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.manager.gemfire.syselements.PathDestroyManager;
import com.draledor.adf.grid.support.domain.RemoteResult;

@RemoteService(value = PathInternalService._SERVICE_NAME, securityCheckFlag = false)
public class PathInternalService {

    public static final String _SERVICE_NAME = "_UserRegionInternalService";

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public RemoteResult cleanRemoteDependancy(String queueId, String fullPath) {
        RemoteResult rr = PathDestroyManager.getInstance().cleanRemoteDependancy(fullPath);
        return rr;
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public RemoteResult checkRemoteDependancy(String fullPath, boolean forDestroy) {
        RemoteResult rr = PathDestroyManager.getInstance().checkRemoteDependancy(fullPath, forDestroy);
        return rr;

    }
}
