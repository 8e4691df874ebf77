package com.draledor.adf.grid.security.decide;

import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;

import javax.management.ObjectName;

/**
 * This interface is to make a decide about the API invoker
 * has a right to access a mbean
 *
 */
public interface MBeanAccessDecide extends AccessDecide {

    /**
     * Checks whether the principal may call operationName with params on the named MBean.
     */
    public boolean decide(final UsernamePrincipal_v3 usernamePrincipal, ObjectName objectName, String operationName, final Object[] params);

}
