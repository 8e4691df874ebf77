/*
 * Mutable record for one slice of a job's log: the job id, host, type, content, counters,
 * timestamps and an end flag, read and written through bean accessors. clone gives a
 * field-by-field copy, so a caller can change counters or content on the copy without touching the
 * source.
 */
package com.draledor.adf.log.domain;

public class LogViewEntity implements Cloneable {

    private String logJobId;
    private String logHostName;
    private long logSendTime;
    private long logAddNum;
    private long logUpdateDate;
    /**
     * A new record reports isLogEnd() false until setLogEnd(true) is called.
     */
    private boolean logEnd = false;
    private String logType;
    /**
     * Public, unlike the other fields, so it can be read or set directly as well as through
     * getLogPointer and setLogPointer.
     */
    public long logPointer;
    private String logContent;

    public String getLogJobId() {
        return logJobId;
    }

    public void setLogJobId(String logJobId) {
        this.logJobId = logJobId;
    }

    public String getLogHostName() {
        return logHostName;
    }

    public void setLogHostName(String logHostName) {
        this.logHostName = logHostName;
    }

    public long getLogSendTime() {
        return logSendTime;
    }

    public void setLogSendTime(long logSendTime) {
        this.logSendTime = logSendTime;
    }

    public long getLogAddNum() {
        return logAddNum;
    }

    public void setLogAddNum(long logAddNum) {
        this.logAddNum = logAddNum;
    }

    public long getLogUpdateDate() {
        return logUpdateDate;
    }

    public void setLogUpdateDate(long logUpdateDate) {
        this.logUpdateDate = logUpdateDate;
    }

    public boolean isLogEnd() {
        return logEnd;
    }

    public void setLogEnd(boolean logEnd) {
        this.logEnd = logEnd;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public long getLogPointer() {
        return logPointer;
    }

    public void setLogPointer(long logPointer) {
        this.logPointer = logPointer;
    }

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }

    /**
     * Object.clone copies every field: primitives become independent, while the Strings are
     * shared, which is harmless since Strings are immutable. Implementing Cloneable keeps
     * super.clone from throwing, yet callers must still handle the declared exception.
     */
    @Override
    public LogViewEntity clone() throws CloneNotSupportedException {
        return (LogViewEntity) super.clone();
    }

    /**
     * logContent is left out, so printing a record does not dump its log text.
     */
    @Override
    public String toString() {
        return "LogViewEntity{" +
                "logJobId='" + logJobId + '\'' +
                ", loghostName='" + logHostName + '\'' +
                ", logSendTime=" + logSendTime +
                ", logAddNum=" + logAddNum +
                ", logUpdateDate=" + logUpdateDate +
                ", logEnd=" + logEnd +
                ", logType='" + logType + '\'' +
                ", logPointer=" + logPointer +
                '}';
    }
}
