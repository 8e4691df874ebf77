/*
 * Uses the Spring XD REST client to create, launch, watch and destroy batch jobs and to upload,
 * inspect and delete modules. A single lazily created instance reads the server URL and
 * credentials from the shared PropertiesUtil, so deploy.properties must be loaded before the first
 * getInstance call. It then builds an authenticated client and tests it with one module listing.
 * Every operation after that goes through the stored SpringXDTemplate. A typical flow is runJob to
 * get an execution id, then listeningJobStats to block until the job ends, then getFailureInfo
 * when it did not complete.
 */
package com.draledor.adf.xd.core;

import com.draledor.adf.client.XDTemplate;
import com.draledor.adf.entity.Constant;
import com.draledor.adf.entity.JobEntity;
import com.draledor.adf.util.PropertiesUtil;
import com.draledor.adf.util.Util;
import com.draledor.adf.util.XDUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.core.io.FileSystemResource;
import org.springframework.hateoas.PagedResources;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.xd.rest.client.impl.SpringXDTemplate;
import org.springframework.xd.rest.domain.JobExecutionInfoResource;
import org.springframework.xd.rest.domain.ModuleDefinitionResource;
import org.springframework.xd.rest.domain.RESTModuleType;

/**
 * @description xd rest client data stub
 */
public class SpringXdService implements XDTemplate {

    /**
     * Set by init from xd.url, xd.user and xd.password. A missing key arrives as the text "null",
     * because PropertiesUtil.getProperty uses String.valueOf.
     */
    private String url = null;
    private String user = null;
    private String password = null;

    /**
     * Set once by login and used by every server call.
     */
    private SpringXDTemplate template = null;
    private RestTemplate restTemplate = new RestTemplate();
    /**
     * This is the same singleton that Resource fills, so values loaded there are visible here.
     */
    private PropertiesUtil instance = PropertiesUtil.getInstance();


    private static SpringXdService springXdService;

    public static SpringXdService getInstance() {
        if (springXdService == null) {
            // Kept only after a successful login, so a failed one is not handed to later callers.
            SpringXdService service = new SpringXdService();
            // If init throws, the static field stays null, so the next getInstance call starts
            // over with a fresh object.
            service.init();
            springXdService = service;
        }
        return springXdService;
    }

    /**
     * The logger is named after PropertiesUtil, so this class's messages appear under that name.
     */
    Log log = LogFactory.getLog(PropertiesUtil.class);

    private final void init() {
        url = this.instance.getProperty(Constant.XD_URL);
        user = this.instance.getProperty(Constant.XD_USER);
        password = this.instance.getProperty(Constant.XD_PASSWORD);
        this.log.debug("load xd config info had been completed");
        login();
    }

    private void login() {
        try {
            // The credentials apply to any host, port and realm the client is challenged by.
            final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
            // A null KeyStore and a null strategy make the SSL context trust the JVM's default
            // certificate authorities.
            final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(
                    HttpClientBuilder.create()
                            .setDefaultCredentialsProvider(credentialsProvider)
                            .setSSLSocketFactory(
                                    new SSLConnectionSocketFactory(new SSLContextBuilder().loadTrustMaterial(
                                            (KeyStore) null, null).build())).build());
            // new URI throws URISyntaxException for a malformed xd.url, which leaves template
            // null.
            template = new SpringXDTemplate(requestFactory, new URI(url));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            log.error("login xd failure,NoSuchAlgorithmException error.info>>", e);
        } catch (KeyManagementException e) {
            e.printStackTrace();
            log.error("login xd failure,KeyManagementException error.info>>", e);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            log.error("login xd failure,KeyStoreException error.info>>", e);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            log.error("login xd failure,URISyntaxException error.info>>", e);
        }
        // Each catch above only logs, so this check turns any of those failures into one exception
        // for getInstance.
        if (template == null) {
            throw new IllegalStateException("login xd failure, template could not be created");
        }
        //test the connection
        template.moduleOperations().list(RESTModuleType.job);

        // Reached only if the job-module listing succeeded; a server or authentication error there
        // propagates out of init.
        this.log.debug("login xd successful...");
    }

    @Override
    public long runJob(String jobString) {
        JobEntity jobEntity = XDUtil.parseJob(jobString);
        return this.runJob(jobEntity.getName(), jobEntity.getDefinition(), jobEntity.isDeploy());
    }

    @Override
    public long runJob(String jobName, String definition) {
        // Passes false as the deploy argument.
        return this.runJob(jobName, definition, false);
    }

    @Override
    public long runJob(String jobName, String definition, boolean deploy) {
        // Steps run in a fixed order. Any existing definition with this name is destroyed first.
        // The job is then created, there is a fixed 5 s pause, and it is launched with null
        // parameters. The id stays 0 when no matching execution is listed.
        long jobExecutionId = 0L;
        //1.destory job if exists
        this.destroyJobIfPresent(jobName);

        //2.create job
        template.jobOperations().createJob(jobName, definition, deploy);

        //3.sleep 5s
        Util.sleep(5000L);

        //4.launch job
        template.jobOperations().launchJob(jobName, null);


        // Takes the first execution whose name equals jobName, in the order the server lists them.
        // When earlier runs of the same name are still listed, that order decides which id is
        // returned.
        List<JobExecutionInfoResource> jobExecutionInfoResourceList = template.jobOperations()
                .listJobExecutions()
                .getContent()
                .stream()
                .filter(jobExecutionInfoResource -> jobName.equals(jobExecutionInfoResource.getName()))
                .collect(Collectors.toList());

        if (null != jobExecutionInfoResourceList && jobExecutionInfoResourceList.size() > 0) {
            jobExecutionId = jobExecutionInfoResourceList.iterator().next().getExecutionId();
        }
        return jobExecutionId;
    }

    @Override
    public boolean destroyJobIfPresent(String jobName) {
        // Scans the server's job definitions and destroys any whose name matches. Returns true
        // whether or not a match was found.
        template.jobOperations()
                .list()
                .forEach(entry -> {
                    if (entry.getName().equals(jobName)) {
                        template.jobOperations().destroy(jobName);
                    }
                });
        return true;
    }

    @Override
    public String getJobStatus(long executionId) {
        // The result is a BatchStatus name such as COMPLETED or FAILED, which listeningJobStats
        // compares as text, or null when no execution exists.
        JobExecution jobExecution = template.jobOperations().displayJobExecution(executionId).getJobExecution();
        if (jobExecution == null) {
            return null;
        } else {
            return jobExecution.getStatus().getBatchStatus().name();
        }
    }

    @Override
    public boolean listeningJobStats(long executionId) {
        // If the first status read is COMPLETED, the method returns true at once. Trace for
        // STARTED then COMPLETED: the loop refetches, COMPLETED passes the failure check, the loop
        // sleeps 10 s, and then exits with true.
        String jobStatus = getJobStatus(executionId);
        // Polls every 10 s with no timeout; a null status, from a missing execution, ends
        // polling with false.
        while (!"COMPLETED".equals(jobStatus)) {
            System.out.println("job is runing, stats:" + jobStatus);
            log.info("job is runing, stats:" + jobStatus);
            // The first refetch follows the initial read without a pause.
            jobStatus = getJobStatus(executionId);
            // FAILED, STOPPED, ABANDONED, UNKNOWN or null ends polling with false; other states keep waiting.
            if (jobStatus == null || "FAILED".equals(jobStatus) || "STOPPED".equals(jobStatus)
                    || "ABANDONED".equals(jobStatus) || "UNKNOWN".equals(jobStatus)) {
                return false;
            }
            Util.sleep(10000L);
        }
        return true;
    }

    @Override
    public String getFailureInfo(long executionId) {
        // Returns null when no execution exists, and an empty string unless the status is
        // unsuccessful. Otherwise it joins, without separators, each failure exception, the job
        // exit status and every step's exit status.
        StringBuffer stringBuffer = new StringBuffer(500);
        JobExecution jobExecution = template.jobOperations().displayJobExecution(executionId).getJobExecution();
        if (jobExecution == null) {
            return null;
        }
        if (jobExecution.getStatus().isUnsuccessful()) {
            jobExecution.getAllFailureExceptions().forEach(error -> {
                log.error("xd error:", error);
                stringBuffer.append("xd error:").append(error);
                error.printStackTrace();
            });
            if (jobExecution.getExitStatus() != null) {
                String jobError = "Job Execution, getExitStatus:[" + jobExecution.getExitStatus().getExitCode() + "]:" + jobExecution.getExitStatus().getExitDescription();
                stringBuffer.append(jobError);
                log.error(jobError);
            }
            // parallelStream may append step messages from several threads. StringBuffer keeps
            // each append whole, but the order of steps in the result is not fixed.
            jobExecution
                    .getStepExecutions()
                    .parallelStream()
                    .forEach(entry -> {
                        ExitStatus exitStatus = entry.getExitStatus();
                        if (exitStatus != null) {
                            String stepError = "Step Execution, getExitStatus:[" + exitStatus.getExitCode() + "]:" + exitStatus.getExitDescription();
                            stringBuffer.append(stepError);
                            log.error(stepError);
                        }
                    });
        }
        return stringBuffer.toString();
    }


    /**
     * upload module to xd
     *
     * @param moduleName
     * @param modulePath
     * @param type
     */
    @Override
    public boolean moduleUpload(String moduleName, String modulePath, String type) {
        try {
            // RESTModuleType.valueOf needs an exact enum constant name; any other text throws
            // IllegalArgumentException, which the catch below turns into false.
            template.moduleOperations().uploadModule(moduleName, RESTModuleType.valueOf(type), new FileSystemResource(new File(modulePath)), false);
            // The wait result is ignored, so true is returned once the upload call succeeds, even
            // if the module is not seen within 5 s.
            waitOnModuleExistence(type, moduleName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("moduleUpload error:", e);
            return false;
        }
    }


    /**
     * waiting for module
     *
     * @param type
     * @param moduleName
     * @return
     */
    public boolean waitOnModuleExistence(String type, String moduleName) {
        // Polls about ten times at 500 ms intervals; each miss also logs an error from
        // checkModuleExists.
        final long time = System.currentTimeMillis();
        // wait up-to at most 5 seconds for the module to be created
        while (System.currentTimeMillis() - time < 5000L) {
            boolean exists = checkModuleExists(type, moduleName);
            if (exists) {
                return true;
            }
            // check every half second
            Util.sleep(500L);
        }
        return false;
    }

    /**
     * check module is present in xd server
     *
     * @param type
     * @param moduleName
     * @return
     */
    @Override
    public boolean checkModuleExists(String type, String moduleName) {
        try {
            // Existence is inferred from info succeeding. Any exception, including one from an
            // unknown type string or a connection error, is reported as absent.
            template.moduleOperations().info(moduleName, RESTModuleType.valueOf(type));
            return true;
        } catch (Exception e) {
            log.error("no found module:", e);
            e.printStackTrace();
            return false;
        }
    }


    /**
     * delete specify module
     *
     * @param moduleName
     * @param type
     */
    @Override
    public boolean deleteModule(String moduleName, String type) {
        // Matches on both name and type, so only the module of the given type is deleted.
        Collection<ModuleDefinitionResource> modules = this.listModules();
        // Each match is deleted using the listing's own name and type. Returns true even when
        // nothing matched.
        for (ModuleDefinitionResource mdr : modules) {
            if (moduleName.equals(mdr.getName()) && mdr.getType().equals(type)) {
                log.info("  deleting module: " + mdr.getName());
                template.moduleOperations().deleteModule(mdr.getName(), RESTModuleType.valueOf(mdr.getType()));
            }
        }
        return true;
    }


    /**
     * list all module in xd
     *
     * @return
     */
    @Override
    public Collection<ModuleDefinitionResource> listModules() {
        // Passes null as the module type and returns the content of the single page it gets back.
        PagedResources<ModuleDefinitionResource> o = template.moduleOperations().list(null);
        return o.getContent();
    }


}
