/*
 * XStream maps one aggregator field: six annotated members are read as XML attributes of field,
 * while expr, lacking that annotation, is read as a child element.
 */
package com.draledor.adf.curation.schema;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias(value = "field")
public class AggregatorFieldElement {
    @XStreamAsAttribute
    public String name;
    @XStreamAsAttribute
    public String  aggr;
    @XStreamAsAttribute
    public String type;
    @XStreamAsAttribute
    public String defaultValue;
    @XStreamAsAttribute
    public int scale;
    @XStreamAsAttribute
    public boolean asKey;

    public String expr;
}
