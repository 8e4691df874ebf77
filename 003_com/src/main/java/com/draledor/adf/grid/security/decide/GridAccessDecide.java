package com.draledor.adf.grid.security.decide;

import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;

import java.util.Set;

/**
 * This interface is to make a check on the grid operations.
 *
 */
public interface GridAccessDecide extends AccessDecide {

    /**
     * Checks whether the principal may operate on the grid with the given user roles. Returns true to allow.
     */
    public boolean decide(final Set<String> userRoles, UsernamePrincipal_v3 usernamePrincipal);

}
