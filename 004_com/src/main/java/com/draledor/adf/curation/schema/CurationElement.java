/*
 * XStream maps the curation element onto this configuration: annotated members are read as XML
 * attributes of curation, and regions is read as a nested list of region elements.
 */
package com.draledor.adf.curation.schema;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias(value = "curation")
public class CurationElement{
    @XStreamAsAttribute
    public String mainRegion;
    @XStreamAsAttribute
    public String  viewRegion;
    /**
     * Default of 200 when the object is built with new and nothing assigns it; chunkBytes,
     * parallelism and partitionPerServer follow the same pattern with 4096, 2 and 2.
     */
    @XStreamAsAttribute
    public int chunkSize = 200;
    @XStreamAsAttribute
    public  int chunkBytes = 4096;
    @XStreamAsAttribute
    public  int parallelism = 2;
    @XStreamAsAttribute
    public  int partitionPerServer = 2;
    @XStreamAsAttribute
    public String  viewWriterClassName;
    @XStreamAsAttribute
    public boolean onlyWriteToQueue = false;
    @XStreamAsAttribute
    public String writeTo;
    @XStreamAsAttribute
    public String topic;
    @XStreamAsAttribute
    public String executionClassName;
    @XStreamAsAttribute
    public String failRegion;

    public List<RegionElement> regions = new ArrayList<RegionElement>();


    /**
     * The labels differ from the field names for the two region fields (mainRegionName,
     * viewRegionName), onlyWriteToQueue is not printed, and regions print through the list's own
     * toString.
     */
    @Override
    public String toString(){
        return "CurationElement{" +
                "mainRegionName='" + mainRegion + '\'' +
                ", viewRegionName='" + viewRegion + '\'' +
                ", chunkSize=" + chunkSize +
                ", chunkBytes=" + chunkBytes +
                ", parallelism=" + parallelism +
                ", partitionPerServer=" + partitionPerServer +
                ", regions=" + regions +
                ", viewWriterClassName=" + viewWriterClassName +
                ",executionClassName=" + executionClassName +
                ",writeTo=" + writeTo +
                ",topic=" + topic +
                ",failRegion=" + failRegion +
                '}';
    }

}
