/*
 * Implements the job and module operations by handing every call unchanged to the shared
 * SpringXdService instance. Java runs the Resource constructor before this class's field
 * initializers, so deploy.properties is already in PropertiesUtil when the xdService field is set.
 * The service singleton is created on first use and reads the XD address and credentials at that
 * point.
 */
package com.draledor.adf.client;

import com.draledor.adf.xd.core.SpringXdService;

import java.util.Collection;

import org.springframework.xd.rest.domain.ModuleDefinitionResource;

public class XDTemplateImpl extends Resource implements XDTemplate {

    /**
     * If the singleton does not exist yet, its login runs here, and any exception it throws aborts
     * construction of this object.
     */
    private final SpringXdService xdService = SpringXdService.getInstance();

    @Override
    public long runJob(String jobString) {
        // The command must match the pattern XDUtil.parseJob expects.
        return xdService.runJob(jobString);
    }

    @Override
    public long runJob(String jobName, String definition) {
        return xdService.runJob(jobName, definition);
    }

    @Override
    public long runJob(String jobName, String definition, boolean deploy) {
        return xdService.runJob(jobName, definition, deploy);
    }

    @Override
    public boolean destroyJobIfPresent(String jobName) {
        return xdService.destroyJobIfPresent(jobName);
    }

    @Override
    public String getJobStatus(long executionId) {
        return xdService.getJobStatus(executionId);
    }

    @Override
    public boolean listeningJobStats(long executionId) {
        return xdService.listeningJobStats(executionId);
    }

    @Override
    public String getFailureInfo(long executionId) {
        return xdService.getFailureInfo(executionId);
    }

    @Override
    public boolean moduleUpload(String moduleName, String modulePath, String type) {
        return xdService.moduleUpload(moduleName, modulePath, type);
    }

    @Override
    public boolean deleteModule(String moduleName, String type) {
        return xdService.deleteModule(moduleName, type);
    }

    @Override
    public Collection<ModuleDefinitionResource> listModules() {
        return xdService.listModules();
    }

    @Override
    public boolean checkModuleExists(String type, String moduleName) {
        return xdService.checkModuleExists(type, moduleName);
    }


}
