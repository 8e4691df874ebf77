package com.draledor.adf.grid.security.decide;

import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;

import java.util.Set;

/**
 * This interface is to make a check on the grid operations.
 *
 */
public interface GridAccessDecide extends AccessDecide {

    /**
     * Checks whether the principal may operate on the given grid ids. Returns true to allow.
     */
    public boolean decide(final Set<String> gridIdSet, UsernamePrincipal_v3 usernamePrincipal);

}
