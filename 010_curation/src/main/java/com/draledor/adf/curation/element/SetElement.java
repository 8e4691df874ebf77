/*
 * Models an XML set element with name and value attributes, read by XStream.
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.apache.commons.lang3.StringUtils;

@XStreamAlias("set")
public class SetElement {

    @XStreamAsAttribute
    public String name;

    @XStreamAsAttribute
    public String value;

    public String getName() {
        return name;
    }

    /**
     * Converts single quotes to double quotes in the stored value, so the change persists after
     * the first call.
     */
    public String getValue() {
        if (StringUtils.isNotEmpty(value))
            value = value.replaceAll("'", "\"");
        return value;
    }
}
