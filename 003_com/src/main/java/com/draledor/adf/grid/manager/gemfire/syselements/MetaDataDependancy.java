/*
 * Reports and clears the temporal flag that MetaService keeps for a path. The check never fails;
 * it only carries the flag's value in its message, for example temporal:true. Cleanup turns the
 * flag off only when it is currently on, so a path without the flag is left untouched.
 */
package com.draledor.adf.grid.manager.gemfire.syselements;

import com.draledor.adf.grid.data.MetaService;
import com.draledor.adf.grid.data.MetaServiceFactory;
import com.draledor.adf.grid.support.domain.RemoteResult;
import com.draledor.adf.grid.utils.LogUtil;

public class MetaDataDependancy extends PathDestroyDependancyAdapter{


    @Override
    public RemoteResult checkDenpendancy(String fullPath) {
        RemoteResult dr = new RemoteResult(this.getClass());
        MetaService meta = MetaServiceFactory.createMetaService();
        boolean enabled  = meta.temporalEnabled(fullPath);
        dr.setSuccess(true);
        dr.setMessage("temporal:"+enabled);
        return dr;
    }
    @Override
    public RemoteResult destroyDependancy(String fullPath) {
        RemoteResult dr = new RemoteResult();
        MetaService meta = MetaServiceFactory.createMetaService();
        if(meta.temporalEnabled(fullPath)){
            meta.enableTemporal(fullPath, false);
            LogUtil.getCoreLog().debug("Path {} remove temporal flag",fullPath);
        }
        return dr;
    }

}
