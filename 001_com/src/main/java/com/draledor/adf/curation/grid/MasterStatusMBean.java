/*
 * Exposes master-side status through Spring's JMX annotation export. The four status strings
 * appear as read-only attributes that other code keeps current through the plain setters. The core
 * log's level can be read and changed at runtime.
 */
package com.draledor.adf.curation.grid;

import com.draledor.adf.grid.utils.LogUtil;

import org.apache.logging.log4j.Level;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class MasterStatusMBean {

    private String pendingJob;
    private String pendingTask;
    private String workers;
    private String workingTask;

    @ManagedAttribute
    public String getWorkingTask() {
        return workingTask;
    }

    public void setWorkingTask(String workingTask) {
        this.workingTask = workingTask;
    }

    @ManagedAttribute
    public String getPendingJob() {
        return pendingJob;
    }

    public void setPendingJob(String pendingJob) {
        this.pendingJob = pendingJob;
    }

    @ManagedAttribute
    public String getPendingTask() {
        return pendingTask;
    }

    public void setPendingTask(String pendingTask) {
        this.pendingTask = pendingTask;
    }

    @ManagedAttribute
    public String getWorkers() {
        return this.workers;
    }

    public void setWorkers(String workers) {
        this.workers = workers;
    }

    @ManagedAttribute
    public String getLogLevel() {
        return LogUtil.getCoreLog().getLevel().name();
    }

    @ManagedOperation
    public void changeLog(String level) {
        // Level.getLevel returns null for a name that is not a defined Log4j level, and that
        // result goes to modifyLevel unchecked.
        LogUtil.modifyLevel(LogUtil.getCoreLog(), Level.getLevel(level));
    }

}
