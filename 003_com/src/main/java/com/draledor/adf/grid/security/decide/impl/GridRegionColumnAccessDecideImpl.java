/*
 * decide opens a message chapter and steps through the user roles without examining them, so it
 * returns false for every role set; regionPath and principal are not read.
 */
package com.draledor.adf.grid.security.decide.impl;

import com.draledor.adf.grid.security.decide.AccessControlMessageContext;
import com.draledor.adf.grid.security.decide.GridRegionColumnAccessDecide;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;

import java.util.Iterator;
import java.util.Set;

public class GridRegionColumnAccessDecideImpl implements GridRegionColumnAccessDecide {

    @Override
    public boolean enabled() {
        return true;
    }

    @Override
    public boolean decide(Set<String> userRoles, String regionPath, UsernamePrincipal_v3 principal) {
        boolean result = false;

        AccessControlMessageContext.startChapter(".1", "start to check User roles one by one: {}", userRoles);
        Iterator it = userRoles.iterator();
        // The loop ends only when the roles run out, since nothing inside it changes result.
        while(!result && it.hasNext()) {
            it.next();
        }
        return result;
    }
}
