/*
 * Factory whose one method returns a new VersionServiceImpl, typed as VersionService, on every
 * call.
 */
package com.draledor.adf.grid.data;

import com.draledor.adf.grid.data.version.VersionService;
import com.draledor.adf.grid.data.version.impl.VersionServiceImpl;

public class DataServiceFactory {

    public static final VersionService createVersionService() {
        return new VersionServiceImpl();
    }

}
