/*
 * Carries the description of a job (identifiers, paths, schema and execution payload bytes,
 * partition count, execution type, command and creation string) as a plain bean that GemFire can
 * serialize. Callers fill it through the setters, and toData and fromData hand the whole object to
 * DataSerializerExt, so no field is written or read by hand here.
 */
package com.draledor.adf.curation.grid;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class JobVo implements DataSerializable {

    /**
     * Candidate values for executionType; its setter accepts any string, and nothing in this class
     * checks it against these two.
     */
    public final static String EXEC_DRL = "drl";
    public final static String EXEC_JAVA = "java";

    private String jobId;
    private String viewPath;
    private String mainPath;
    /**
     * The array fields keep and return the caller's array reference as is, so changing an array
     * after setting or getting it also changes this object.
     */
    private byte[] schemaBytes;
    private byte[] executionBytes;
    private int partitionCount;
    private String executionType;
    private String[] command;
    private String created;

    public int getPartitionCount() {
        return partitionCount;
    }

    public void setPartitionCount(int partitionCount) {
        this.partitionCount = partitionCount;
    }

    public String[] getCommand() {
        return command;
    }

    public void setCommand(String[] command) {
        this.command = command;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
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

    public String getMainPath() {
        return mainPath;
    }

    public void setMainPath(String mainPath) {
        this.mainPath = mainPath;
    }

    public byte[] getSchemaBytes() {
        return schemaBytes;
    }

    public void setSchemaBytes(byte[] schemaBytes) {
        this.schemaBytes = schemaBytes;
    }

    public byte[] getExecutionBytes() {
        return executionBytes;
    }

    public void setExecutionBytes(byte[] executionBytes) {
        this.executionBytes = executionBytes;
    }

    public String getExecutionType() {
        return executionType;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    @Override
    public void toData(DataOutput out) throws IOException {
        // Passes the runtime class of this instance, not JobVo itself, along with the object and
        // the stream.
        DataSerializerExt.toData(this.getClass(), this, out);
    }

    @Override
    public void fromData(DataInput in) throws IOException, ClassNotFoundException {
        // Fills this existing instance from the stream rather than creating a new one, so the read
        // must line up with what toData wrote for the same class.
        DataSerializerExt.fromData(this.getClass(), this, in);
    }
}
