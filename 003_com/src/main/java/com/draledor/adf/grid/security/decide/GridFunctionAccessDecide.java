package com.draledor.adf.grid.security.decide;

import java.util.Set;

/**
 * This interface is to make a decide about the API invoker has a right to access a function in the grid functions.
 *
 */
public interface GridFunctionAccessDecide extends AccessDecide {
    /**
     * Checks whether the function may run for the given user roles. No principal is passed in.
     */
    public boolean decide(final String function,
                          final Set<String> userRoles);
}
