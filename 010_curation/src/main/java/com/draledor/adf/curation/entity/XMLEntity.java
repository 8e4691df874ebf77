/*
 * Holds the parsed settings of one XML definition: the main and view regions with their paths, the
 * execution class name, a region list and a map from each region to its related regions, plus
 * tuning values kept as strings. Everything is mutable through plain getters and setters. The
 * collections are returned directly, so callers fill them in place rather than through copies.
 */
package com.draledor.adf.curation.entity;

import com.draledor.adf.curation.element.RegionElement;
import com.draledor.adf.curation.element.ViewElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLEntity {

    private String mainRegionPath;

    private String viewRegionPath;

    private RegionElement mainRegion;

    private ViewElement viewRegion;

    private String executionClassName;

    /**
     * Keys are RegionElement objects in a HashMap, so lookups depend on RegionElement's equals and
     * hashCode. Each value lists the regions related to that key.
     */
    private Map<RegionElement, List<RegionElement>> regionToRelation = new HashMap<RegionElement, List<RegionElement>>();

    private List<RegionElement> regions = new ArrayList<RegionElement>();

    /**
     * The numeric settings are stored as strings with defaults of 1000, 40096, 2 and 2, and are
     * not parsed or range-checked here.
     */
    private String chunkSize = "1000";

    private String chunkBytes = "40096";

    private String partitionPerServer = "2";

    private String parallelism = "2";

    /**
     * writeTo and topic stay null until set, so readers must handle the unset case.
     */
    private String writeTo = null;

    private String topic = null;

    public String getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(String chunkSize) {
        this.chunkSize = chunkSize;
    }

    public String getChunkBytes() {
        return chunkBytes;
    }

    public void setChunkBytes(String chunkBytes) {
        this.chunkBytes = chunkBytes;
    }

    public String getPartitionPerServer() {
        return partitionPerServer;
    }

    public void setPartitionPerServer(String partitionPerServer) {
        this.partitionPerServer = partitionPerServer;
    }

    public String getParallelism() {
        return parallelism;
    }

    public void setParallelism(String parallelism) {
        this.parallelism = parallelism;
    }

    public String getWriteTo() {
        return writeTo;
    }

    public void setWriteTo(String writeTo) {
        this.writeTo = writeTo;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public Map<RegionElement, List<RegionElement>> getRegionToRelation() {
        return regionToRelation;
    }

    public void setRegionToRelation(Map<RegionElement, List<RegionElement>> regionToRelation) {
        this.regionToRelation = regionToRelation;
    }

    public ViewElement getViewRegion() {
        return viewRegion;
    }

    public void setViewRegion(ViewElement viewRegion) {
        this.viewRegion = viewRegion;
    }

    public String getMainRegionPath() {
        return mainRegionPath;
    }

    public void setMainRegionPath(String mainRegionPath) {
        this.mainRegionPath = mainRegionPath;
    }

    public String getViewRegionPath() {
        return viewRegionPath;
    }

    public void setViewRegionPath(String viewRegionPath) {
        this.viewRegionPath = viewRegionPath;
    }

    public RegionElement getMainRegion() {
        return mainRegion;
    }

    public void setMainRegion(RegionElement mainRegion) {
        this.mainRegion = mainRegion;
    }

    public String getExecutionClassName() {
        return executionClassName;
    }

    public void setExecutionClassName(String executionClassName) {
        this.executionClassName = executionClassName;
    }

    public List<RegionElement> getRegions() {
        return regions;
    }

    public void setRegions(List<RegionElement> regions) {
        this.regions = regions;
    }

}
