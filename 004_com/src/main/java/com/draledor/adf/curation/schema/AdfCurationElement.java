/*
 * XStream maps the adf-curation root element to this holder of one curation element.
 */
package com.draledor.adf.curation.schema;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias(value = "adf-curation")
public class AdfCurationElement {
    public CurationElement curation;
}
