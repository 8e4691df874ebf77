/*
 * Contract for one kind of resource that must be checked, and possibly cleaned, before a path is
 * destroyed.
 */
package com.draledor.adf.grid.manager.gemfire.syselements;

import com.draledor.adf.grid.support.domain.RemoteResult;

public interface PathDestroyDependancy {
    RemoteResult checkDenpendancy(String fullPath);
    RemoteResult destroyDependancy(String fullPath);
    boolean destroyable();
}
