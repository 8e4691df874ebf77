/*
 * XStream maps the aggregator element to this holder of a groupBy value and its aggregated field
 * elements.
 */
package com.draledor.adf.curation.schema;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias(value = "aggregator")
public class AggregatorElement {
    // group by

    public String groupBy;
    public List<AggregatorFieldElement> fields = new ArrayList<AggregatorFieldElement>();

}
