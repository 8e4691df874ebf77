/*
 * Declares an access check that reports if it is on, if it handles an object and method, and if a
 * user may call it with named arguments.
 */
package com.draledor.adf.grid.security.decide.provider;

import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;

import java.lang.reflect.Method;
import java.util.Map;

public interface CommandsAccessProvider {

	public boolean enabled();

	public boolean support(Object instance, Method method);

	public boolean access(UsernamePrincipal_v3 upp, Object instance, Method method, Map<String, String> arguments);

}
