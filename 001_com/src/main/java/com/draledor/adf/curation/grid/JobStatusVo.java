/*
 * Job-level status record kept in the job-execution region, keyed by job id, and replaced by each
 * updateJobStatus call. doPlan fills the id, status, update time, worker and cost. The failure
 * fields default to false and null and are filled only by explicit setter calls. Serialization in
 * both directions is handed to DataSerializerExt with this object's runtime class, and GemFire's
 * DataSerializable needs the public no-argument constructor to rebuild instances.
 */
package com.draledor.adf.curation.grid;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class JobStatusVo implements DataSerializable {
    private String jobId;
    private String viewPath;
    /**
     * Text timestamp; doPlan sets it through CurationHelper.getDate in month-first form with
     * milliseconds.
     */
    private String updated;
    private String updatedBy;
    /**
     * Holds a status string such as the planned value doPlan takes from JobState.
     */
    private String status;

    /**
     * Failure details stay at their defaults unless a failure is recorded through the setters.
     */
    private boolean failed;
    private String failedTaskId;
    private String failedWorker;
    private String failedTime;


    /**
     * Elapsed milliseconds; doPlan stores the whole planning time here.
     */
    private long cost;


    public JobStatusVo() {
    }

    /**
     * Leaves the failure fields at false and null.
     */
    public JobStatusVo(String jobId, String viewPath, String updated, String updatedBy, String status, long cost) {
        this.jobId = jobId;
        this.viewPath = viewPath;
        this.updated = updated;
        this.updatedBy = updatedBy;
        this.status = status;
        this.cost = cost;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public String getFailedTaskId() {
        return failedTaskId;
    }

    public void setFailedTaskId(String failedTaskId) {
        this.failedTaskId = failedTaskId;
    }

    public String getFailedWorker() {
        return failedWorker;
    }

    public void setFailedWorker(String failedWorker) {
        this.failedWorker = failedWorker;
    }

    public String getFailedTime() {
        return failedTime;
    }

    public void setFailedTime(String failedTime) {
        this.failedTime = failedTime;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getViewPath() {
        return viewPath;
    }

    public void setViewPath(String viewPath) {
        this.viewPath = viewPath;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    @Override
    public void toData(DataOutput out) throws IOException {
        // Passes the runtime class, so the written field set follows the actual object's class.
        DataSerializerExt.toData(this.getClass(), this, out);
    }

    @Override
    public void fromData(DataInput in) throws IOException, ClassNotFoundException {
        DataSerializerExt.fromData(this.getClass(), this, in);
    }

}
