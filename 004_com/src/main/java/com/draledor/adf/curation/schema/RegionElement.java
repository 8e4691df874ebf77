/*
 * Maps a region XML element. The path, naming, mvel and alias values are read as attributes, and
 * the rest come from child elements. Relations start as an empty list.
 */
package com.draledor.adf.curation.schema;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("region")
public class RegionElement {
    @XStreamAsAttribute
    public String path;

    @XStreamAsAttribute
    public String naming;


    public String columns;

    @XStreamAlias("filter")
    public String filter;

    @XStreamAsAttribute
    public boolean mvel;

    public String reverseCondition;

    @XStreamAlias("relations")
    public List<RelationElement> relations = new ArrayList<>();

    public AggregatorElement aggregator;

    @XStreamAsAttribute
    public String alias;
}
