package com.draledor.adf.grid.security.decide;

import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.support.context.ADFContext;

import java.util.Iterator;

public class AccessDecideFactory {
    /**
     * find out a access decide bean
     * also check the bean's enabled status.
     */
    public static <T extends AccessDecide> T getAccessDecide(Class<T> klass) {
        Iterator<T> it = ADFContext.getBeans(klass);
        if (it.hasNext()) {
            T bean = it.next();
            if (bean.enabled()) {
                return bean;
            }
        }
        throw new ADFException("no access decide found.");
    }

}
