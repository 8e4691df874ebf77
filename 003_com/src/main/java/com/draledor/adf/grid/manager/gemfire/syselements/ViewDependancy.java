/*
 * Blocks destroying a path that one or more views use, listing those view paths in the message. It
 * keeps the adapter's destroyable false and its no-op cleanup, so a view using the path fails the
 * check even when forDestroy is set.
 */
package com.draledor.adf.grid.manager.gemfire.syselements;

import com.draledor.adf.grid.support.domain.RemoteResult;
import com.draledor.adf.grid.view.ViewMetaHelper;

import java.util.Set;

public class ViewDependancy extends PathDestroyDependancyAdapter{

    @Override
    public RemoteResult checkDenpendancy(String fullPath) {
        RemoteResult dr = new RemoteResult(this.getClass());
        Set<String> set = ViewMetaHelper.getViewPathList(fullPath);
        if(set !=null && set.size()>0){
            dr.setSuccess(false);
            dr.setMessage("Used by view:"+set.toString());
        } else {
            dr.setSuccess(true);
        }
        return dr;
    }
}
