/*
 * Guards path destruction against temporal lists that still hold data and clears those lists on
 * cleanup through TemporalManager. destroyable returns true, so during a destroy check non-empty
 * lists do not block.
 */
package com.draledor.adf.grid.manager.gemfire.syselements;

import com.draledor.adf.grid.data.temporal.TemporalManager;
import com.draledor.adf.grid.data.temporal.TemporalProcessor;
import com.draledor.adf.grid.support.domain.RemoteResult;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Map;

public class TemporalDependancy  extends PathDestroyDependancyAdapter{

    @Override
    public RemoteResult checkDenpendancy(String fullPath) {
        RemoteResult dr = new RemoteResult(this.getClass());
        Map<Object, TemporalProcessor> map = TemporalManager.getInstance().getTemporalMap(fullPath);
        // A null or empty map passes. The check fails when any processor reports a size above
        // zero: two processors of sizes 0 and 3 fail because of the second, while processors that
        // are all of size zero pass.
        if(map !=null && map.size()>0){
            for (TemporalProcessor tpr : map.values()){
                if(tpr!=null && tpr.size()>0){
                    dr.setMessage("Temporal list still exists.\n");
                    dr.setSuccess(false);
                }
            }
        }
        return dr;
    }
    @Override
    public boolean destroyable() {
        return true;
    }
    @Override
    public RemoteResult destroyDependancy(String fullPath) {
        RemoteResult rr = new RemoteResult();
        LogUtil.getCoreLog().debug("Clean temporal list on path:{}",fullPath);
        TemporalManager.getInstance().cleanTemporalList(fullPath);
        return rr;
    }
}
