/*
 * Permits a function call only when its id equals the value of one of the PublicFunctions
 * constants; user roles are not consulted.
 */
package com.draledor.adf.grid.security.decide.impl;

import com.google.common.collect.Sets;
import com.draledor.adf.grid.auth.AuthKeyConstants.PublicFunctions;
import com.draledor.adf.grid.security.decide.GridFunctionAccessDecide;

import java.util.Set;

import org.springframework.stereotype.Component;

/*
 allows only the functions listed in PublicFunctions
 */
@Component
public class GridFunctionAccessDecideImpl implements GridFunctionAccessDecide {

    /**
     * Built once when the class loads, from every PublicFunctions value, and not changed
     * afterwards.
     */
    private static Set<String> exceptFunctionNames = Sets.newHashSet();

    static {
        for(PublicFunctions publicFunction : PublicFunctions.values()) {
            exceptFunctionNames.add(publicFunction.getValue());
        }
    }

    @Override
    public boolean decide(String functionId, Set<String> userRoles) {
        // This is an exact, case-sensitive string match, so any other id, such as a differently
        // cased name, is refused.
        if(exceptFunctionNames.contains(functionId)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean enabled() {
        return true;
    }
}
