package com.draledor.adf.grid.security.decide;

import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;

import java.util.Set;

/**
 * This interface is to make a decide about the API invoker
 * has a right to access a column of the grid data.
 *
 */
public interface GridRegionColumnAccessDecide extends AccessDecide {

    /**
     * Checks whether the principal may access the named column with the given roles. Returns true
     * to allow.
     */
    public boolean decide(final Set<String> userRoles, final String columnName, UsernamePrincipal_v3 usernamePrincipal);

}
