/*
 * XStream data model for the root "adf-curation" element. Its attributes map to the public string
 * fields, and child content fills the regions, methods and udfs lists and the single viewRegion.
 * Numeric tuning settings are held as strings with initial values such as "1000" for chunkSize and
 * "2" for parallelism.
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XStreamAlias("adf-curation")
public class AdfCurationElement implements Serializable {

    @XStreamAsAttribute
    public String executionClassName = null;
    @XStreamAsAttribute
    public String failRegion = null;
    @XStreamAsAttribute
    public String type = null;
    /**
     * XML文件路径前缀
     */
    @XStreamAsAttribute
    public String xmlPathPrefix = null;

    @XStreamAsAttribute
    public String globalVariable = null;

    /**
     * 批量大小
     */
    @XStreamAsAttribute
    public String chunkSize="1000";

    /**
     * 批量字节数
     */
    @XStreamAsAttribute
    public String chunkBytes="40096";

    /**
     * 每个节点的分区数
     */
    @XStreamAsAttribute
    public String partitionPerServer="2";
    /**
     * 并行度
     */
    @XStreamAsAttribute
    public String parallelism="2";

    @XStreamAsAttribute
    public String writeTo=null;

    @XStreamAsAttribute
    public String topic = null;

    public List<RegionElement> regions = new ArrayList<>();
    /**
     * A single view, unlike regions, methods and udfs, which are lists; the field starts as null.
     */
    public ViewElement viewRegion = null;

    public List<MethodElement> methods = new ArrayList<>();

    public List<UdfElement> udfs = new ArrayList<>();

    /**
     * Holds a name set through setXmlName and carries no XStream annotation, unlike the attribute
     * fields.
     */
    private String xmlName = "";


    public String getChunkSize() {
        return chunkSize;
    }

    public String getChunkBytes() {
        return chunkBytes;
    }

    public String getPartitionPerServer() {
        return partitionPerServer;
    }

    public String getParallelism() {
        return parallelism;
    }

    public String getWriteTo() {
        return writeTo;
    }

    public String getTopic() {
        return topic;
    }

    public String getXmlName() {
        return xmlName;
    }

    public void setXmlName(String xmlName) {
        this.xmlName = xmlName;
    }

    public String getXmlPathPrefix() {
        return xmlPathPrefix;
    }

    public String getType() {
        return type;
    }

    public String getGlobalVariable() {
        return globalVariable;
    }

    public String getExecutionClassName() {
        return executionClassName;
    }

    public List<RegionElement> getRegions() {
        return regions;
    }

    public ViewElement getViewRegion() {
        return viewRegion;
    }

    public String getFailRegion() {
        return failRegion;
    }

    public List<MethodElement> getMethods() {
        return methods;
    }

    /**
     * A second accessor that returns the same list object as getMethods, so changes made through
     * either are seen by both.
     */
    public List<MethodElement> getmethod() {
        return methods;
    }

    public List<UdfElement> getUdfs() {
        return udfs;
    }

    @Override
    public String toString() {
        return "AdfCurationElement{" +
                "type='" + executionClassName + '\'' +
                ", regions=" + regions +
                ", viewRegion=" + viewRegion +
                ", failRegion=" + failRegion +
                ", methods=" + methods +
                ", udfs=" + udfs +
                '}';
    }
}
