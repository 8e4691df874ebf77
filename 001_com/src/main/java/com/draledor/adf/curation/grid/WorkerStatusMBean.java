/*
 * Publishes one worker's id, current task and current status as read-only JMX attributes through
 * Spring export, and the worker code keeps them current through the setters.
 */
package com.draledor.adf.curation.grid;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class WorkerStatusMBean {
    private String currentTaskId;
    private String currentStatus;
    private String workerId;

    @ManagedAttribute
    public String getCurrentTaskId() {
        return currentTaskId;
    }

    /**
     * Stores the string as given, and no check ties it to a known task.
     */
    public void setCurrentTaskId(String currentTaskId) {
        this.currentTaskId = currentTaskId;
    }

    @ManagedAttribute
    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    @ManagedAttribute
    public String getWorkerId() {
        return workerId;
    }

    public void setWorkerId(String workerId) {
        this.workerId = workerId;
    }
}
