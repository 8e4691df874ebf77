/*
 * Exposes the public regionsNames array as the read-only JMX attribute Regions. It stays null
 * until some caller assigns it.
 */
package com.draledor.adf.curation.cache;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class ComputingCacheMBean {

    public String[] regionsNames;

    public ComputingCacheMBean() {
    }

    @ManagedAttribute
    public String[] getRegions() {
        return regionsNames;
    }
}
