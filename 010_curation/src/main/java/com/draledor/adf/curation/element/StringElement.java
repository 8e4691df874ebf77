/*
 * Models an XML string element whose value attribute, when non-empty, has its single quotes
 * rewritten to double quotes in place the first time getValue is called. A null or empty value is
 * returned as is.
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.apache.commons.lang3.StringUtils;

@XStreamAlias("string")
public class StringElement {

    @XStreamAsAttribute
    String value = null;

    public String getValue() {
        if (StringUtils.isNotEmpty(value)) {
            value = value.replaceAll("'", "\"");
        }
        return value;
    }
}
