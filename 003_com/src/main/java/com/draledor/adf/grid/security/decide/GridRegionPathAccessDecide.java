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
     * Checks one region path for the given operation for the given roles.
     */
    public boolean decide(final Set<String> userRoles, final String path, final AuthKeyConstants.Operations operation, UsernamePrincipal_v3 usernamePrincipal);

    /**
     * Checks the operation against the operations granted grid-wide.
     */
    public boolean decide(final Set<String> userRoles, final Set<String> gridPermissionOperations, final AuthKeyConstants.Operations operation, UsernamePrincipal_v3 usernamePrincipal);

}
