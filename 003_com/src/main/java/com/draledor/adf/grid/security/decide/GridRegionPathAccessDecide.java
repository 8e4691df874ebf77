package com.draledor.adf.grid.security.decide;

import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;

import java.util.Set;

/**
 * This interface is to make a decide about the API invoker
 * has a right to access a resource
 *
 *
 */
public interface GridRegionPathAccessDecide extends AccessDecide {

    /**
     * Checks one region path for the given operation in the listed grids.
     */
    public boolean decide(final Set<String> gridList, final String path, final AuthKeyConstants.Operations operation, UsernamePrincipal_v3 usernamePrincipal);

    /**
     * Checks a set of region paths at once, with the same meaning as the single-path form.
     */
    public boolean decide(final Set<String> gridList, final Set<String> pathList, final AuthKeyConstants.Operations operation, UsernamePrincipal_v3 usernamePrincipal);

}
