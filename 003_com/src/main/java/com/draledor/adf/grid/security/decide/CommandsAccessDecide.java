package com.draledor.adf.grid.security.decide;

import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * This interface  is to make a decide about the API invoker
 * has a right to access a resource
 *
 */
public interface CommandsAccessDecide extends AccessDecide {

    /**
     * Decides whether the principal may call the given method on the bean, using the command's
     * attributes. Returns true to allow.
     */
    public boolean decide(final UsernamePrincipal_v3 usernamePrincipal,
                          final Object bean,
                          final Method method,
                          final Map<String, String> commandAttributes);

}
