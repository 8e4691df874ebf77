/*
 * Plan record for one region of a compute job, stored in the job-plan region under toKey, which is
 * job id plus path. CurationHelper.doPlan fills the job id, path, count, latency and shuffle
 * fields. CurationHelper.clearCache later uses needShuffle and shuffleKey to find the stream data
 * to clear. Serialization in both directions is handed to DataSerializerExt with this object's
 * runtime class, and GemFire's DataSerializable needs the public no-argument constructor to
 * rebuild instances.
 */
package com.draledor.adf.curation.grid;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class JobPlanVo implements DataSerializable {
    private String jobId;
    private String path;
    private int totalCount;
    private String[] partitionBuckets;
    private long latency;
    private boolean needShuffle;
    private String type;
    private String shuffleKey;

    public JobPlanVo() {
    }

    /**
     * The same key savePlanResults stores under and getPlanResults rekeys by; a null jobId or path
     * turns into the text "null" in the key.
     */
    public String toKey() {

        return CurationHelper.toPlanKey(jobId, path);
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String[] getPartitionBuckets() {
        return partitionBuckets;
    }

    public void setPartitionBuckets(String[] partitionBuckets) {
        this.partitionBuckets = partitionBuckets;
    }

    public long getLatency() {
        return latency;
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }

    public boolean isNeedShuffle() {
        return needShuffle;
    }

    public void setNeedShuffle(boolean needShuffle) {
        this.needShuffle = needShuffle;
    }

    /**
     * Type is not set by doPlan.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getShuffleKey() {
        return shuffleKey;
    }

    public void setShuffleKey(String shuffleKey) {
        this.shuffleKey = shuffleKey;
    }

    @Override
    public void toData(DataOutput out) throws IOException {
        // Passes the runtime class, so a subclass would be written by its own class's field
        // layout.
        DataSerializerExt.toData(this.getClass(), this, out);
    }

    @Override
    public void fromData(DataInput in) throws IOException, ClassNotFoundException {
        DataSerializerExt.fromData(this.getClass(), this, in);
    }

    /**
     * Lists every field except shuffleKey.
     */
    @Override
    public String toString() {
        return "JobPlanVo{" +
                "jobId='" + jobId + '\'' +
                ", path='" + path + '\'' +
                ", totalCount=" + totalCount +
                ", partitionBuckets=" + Arrays.toString(partitionBuckets) +
                ", latency=" + latency +
                ", needShuffle=" + needShuffle +
                ", type='" + type + '\'' +
                '}';
    }
}
