/*
 * Default dependency that reports nothing and cleans nothing, returning fresh results. destroyable
 * is false, so subclasses whose cleanup can remove their resource override it to true.
 */
package com.draledor.adf.grid.manager.gemfire.syselements;

import com.draledor.adf.grid.support.domain.RemoteResult;

public class PathDestroyDependancyAdapter implements PathDestroyDependancy{
    @Override
    public RemoteResult checkDenpendancy(String fullPath) {
        return new RemoteResult();
    }
    @Override
    public RemoteResult destroyDependancy(String fullPath) {
        return new RemoteResult();
    }
    @Override
    public boolean destroyable() {
        return false;
    }
}
