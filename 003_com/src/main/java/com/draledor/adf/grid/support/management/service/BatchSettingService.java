/*
 * Security-checked remote service that passes a region name and an active flag to
 * BatchHelper.opSolr.
 */
package com.draledor.adf.grid.support.management.service;

import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.support.management.common.BatchHelper;

@RemoteService(securityCheckFlag = true)
public class BatchSettingService {
    @RemoteMethod
    public void opSolr(String regionName, boolean isActive) {
        BatchHelper.opSolr(regionName, isActive);
    }
}
