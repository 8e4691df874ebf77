/*
 * Holds the settings for one curation run as mutable fields with getters and setters: the main
 * region, class name and filter, the view region and columns, a Kafka writer with its topic, and a
 * job id. Nothing here checks values or the order in which setters are called.
 */
package com.draledor.adf.domain;

import com.draledor.adf.grid.view.common.IConstant;
import com.draledor.adf.write.kafka.KafkaWriter;

public class CurationContext {


    /**
     * The region, class and view-region fields start as IConstant.BLANK rather than null, so
     * callers can read them before any setter runs.
     */
    private String mainRegion = IConstant.BLANK;
    private String mainClass = IConstant.BLANK;
    /**
     * Returned by getMainFilter when setMainFilter is never called.
     */
    private String mainFilter = "*:*";

    private String viewRegion = IConstant.BLANK;
    /**
     * The writer, topic, view columns and job id have no default and stay null until their setters
     * run.
     */
    private KafkaWriter writer;
    private String topic;
    private String viewColumns;
    private String jobId;

    public String getMainRegion() {

        return mainRegion;
    }

    public void setMainRegion(String mainRegion) {
        this.mainRegion = mainRegion;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public String getMainFilter() {
        return mainFilter;
    }

    public void setMainFilter(String mainFilter) {
        this.mainFilter = mainFilter;
    }

    public String getViewRegion() {
        return viewRegion;
    }

    public void setViewRegion(String viewRegion) {
        this.viewRegion = viewRegion;
    }

    public KafkaWriter getWriter() {
        return writer;
    }

    public void setWriter(KafkaWriter writer) {
        this.writer = writer;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }


    public String getViewColumns() {
        return viewColumns;
    }

    public void setViewColumns(String viewColumns) {
        this.viewColumns = viewColumns;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

}
