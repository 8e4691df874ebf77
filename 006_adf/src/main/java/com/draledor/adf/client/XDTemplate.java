package com.draledor.adf.client;

import java.util.Collection;

import org.springframework.xd.rest.domain.ModuleDefinitionResource;

/**
 * Operations against a Spring XD server; execution ids returned by runJob feed getJobStatus,
 * listeningJobStats and getFailureInfo.
 */
public interface XDTemplate {

    /**
     *  start job to xd , job strings with format "job create xxx ---deploy"
     * @param jobStr
     * @return
     */
    long runJob(String jobStr);

    /**
     * start job to xd with the given name and definition
     * @param jobName
     * @param definition
     * @return
     */
    long runJob(String jobName, String definition);


    /**
     * start job to xd with the given name and definition
     * @param jobName
     * @param definition
     * @param deploy
     * @return
     */
    long runJob(String jobName, String definition, boolean deploy);


    /**
     * destroy job
     * @param jobName
     * @return
     */
    boolean destroyJobIfPresent(String jobName);


    /**
     * get the job stats
     * @param executionId
     * @return
     */
    String getJobStatus(long executionId);

    /**
     * second get job stats & listening
     * @param executionId
     * @return
     */
    boolean listeningJobStats(long executionId);

    /**
     * get job error info when failure
     * @param executionId
     * @return
     */
    String getFailureInfo(long executionId);


    /**
     * upload module to xd
     * @param moduleName
     * @param modulePath
     * @param type
     */
    boolean moduleUpload(String moduleName, String modulePath, String type);


    /**
     * delete specify module
     * @param moduleName
     * @param type
     */
    boolean deleteModule(String moduleName, String type);


    /**
     * listing all modules
     */
    Collection<ModuleDefinitionResource> listModules();


    /**
     * check module exists ?
     * @param type
     * @param moduleName
     * @return
     */
    boolean checkModuleExists(String type, String moduleName);

}
