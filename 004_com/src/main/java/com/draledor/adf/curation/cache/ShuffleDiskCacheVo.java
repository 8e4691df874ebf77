/*
 * Metadata for one shuffle saved to disk. MapDBService.loadFromDisk serializes it to JSON and
 * stores it in the /_COMPUTE/SHUFFLE_CACHE region under shuffleKey, and MapDBHelper reads it back
 * to find the bucket files.
 */
package com.draledor.adf.curation.cache;

public class ShuffleDiskCacheVo {

    private String shuffleKey;

    /**
     * Absolute folder holding one MapDB file per bucket id, read by loadByBucketFromDisk.
     */
    private String diskPath;

    private String mainPath;

    private String viewPath;

    private String regionPath;

    /**
     * columns, expression and fk are stored comma-separated after loadFromDisk replaces the
     * caller's pipe separators.
     */
    private String columns;

    private String expression;

    private String fk;

    /**
     * Passed through unchanged from the loadFromDisk call.
     */
    private long timestamp;

    /**
     * Sum of entry counts across this member's bucket files, one entry per foreign key.
     */
    private long totalSize;

    public String getShuffleKey() {
        return shuffleKey;
    }

    public void setShuffleKey(String shuffleKey) {
        this.shuffleKey = shuffleKey;
    }

    public String getDiskPath() {
        return diskPath;
    }

    public void setDiskPath(String diskPath) {
        this.diskPath = diskPath;
    }

    public String getMainPath() {
        return mainPath;
    }

    public void setMainPath(String mainPath) {
        this.mainPath = mainPath;
    }

    public String getViewPath() {
        return viewPath;
    }

    public void setViewPath(String viewPath) {
        this.viewPath = viewPath;
    }

    public String getRegionPath() {
        return regionPath;
    }

    public void setRegionPath(String regionPath) {
        this.regionPath = regionPath;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getFk() {
        return fk;
    }

    public void setFk(String fk) {
        this.fk = fk;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * Used in log lines; includes every field.
     */
    @Override
    public String toString() {
        return "ShuffleDiskCacheVo{" +
                "shuffleKey='" + shuffleKey + '\'' +
                ", diskPath='" + diskPath + '\'' +
                ", mainPath='" + mainPath + '\'' +
                ", viewPath='" + viewPath + '\'' +
                ", regionPath='" + regionPath + '\'' +
                ", columns='" + columns + '\'' +
                ", expression='" + expression + '\'' +
                ", fk='" + fk + '\'' +
                ", timestamp=" + timestamp +
                ", totalSize=" + totalSize +
                '}';
    }
}
