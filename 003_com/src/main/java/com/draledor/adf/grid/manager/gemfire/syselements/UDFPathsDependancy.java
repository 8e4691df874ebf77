/*
 * Removes the user-defined records kept for a path: the PathRequest in the paths region and the
 * RegionDefine_v3 in the user attribute region, both keyed by the full path. Its check always
 * returns a fresh result, and destroyable is true.
 */
package com.draledor.adf.grid.manager.gemfire.syselements;

import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.support.domain.RemoteResult;
import com.draledor.adf.grid.support.management.PathRequest;
import com.draledor.adf.grid.utils.LogUtil;

public class UDFPathsDependancy extends PathDestroyDependancyAdapter{

    @Override
    public RemoteResult checkDenpendancy(String fullPath) {
        RemoteResult dr = new RemoteResult(this.getClass());
        return dr;
    }
    @Override
    public boolean destroyable() {
        return true;
    }
    @Override
    public RemoteResult destroyDependancy(String fullPath) {
        RemoteResult rr = new RemoteResult();
        SyselementService<String,PathRequest> pathService = SyselementServiceFactory.getUDFPathService();
        // remove returns null when no entry exists or the region is missing, so null in the log
        // means there was nothing to clear.
        PathRequest req = pathService.remove(fullPath);
        LogUtil.getCoreLog().debug("/_ADF/SYSTEM/PATHS cleand for req:{}",req);
        SyselementService<String,RegionDefine_v3> attributeService = SyselementServiceFactory.getUDFAttributeService();
        RegionDefine_v3 regionDefine = attributeService.remove(fullPath);
        LogUtil.getCoreLog().debug(SyselementServiceFactory.udf_user_attribute+" cleand for regionDefine:{}",regionDefine);
        return rr;
    }
}
