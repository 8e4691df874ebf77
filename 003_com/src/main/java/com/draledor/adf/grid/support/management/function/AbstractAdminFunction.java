/*
 * Base for admin functions that gives each one an id from its runtime class, e.g. subclass Foo
 * gets "Admin.Foo".
 */
package com.draledor.adf.grid.support.management.function;

public abstract class AbstractAdminFunction<T, R> implements IAdminFunction<T, R> {
    public static final String funcIdPrefix="Admin";

    @Override
    public String getId() {
        String serviceName = this.getClass().getSimpleName();
        return funcIdPrefix + "." + serviceName;
    }
}
