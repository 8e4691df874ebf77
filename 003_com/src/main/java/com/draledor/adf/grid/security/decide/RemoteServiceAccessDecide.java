package com.draledor.adf.grid.security.decide;

import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;

import java.util.Set;

/**
 * This interface is to make a decide about the API invoker
 * has a right to access a Remote Service
 *
 */
public interface RemoteServiceAccessDecide extends AccessDecide {

    /**
     * Checks the operation against the operations granted grid-wide.
     */
    public boolean decide(final Set<String> roleSet,
                          final Set<String> gridPermissionOperations,
                          final AuthKeyConstants.Operations operation,
                          final UsernamePrincipal_v3 usernamePrincipal);

    /**
     * Same check for a single service name.
     */
    public boolean decide(final Set<String> roleSet,
                          final String serviceName,
                          final AuthKeyConstants.Operations operation,
                          final UsernamePrincipal_v3 usernamePrincipal);

}
