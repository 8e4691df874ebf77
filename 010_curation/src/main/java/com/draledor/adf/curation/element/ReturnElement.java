/*
 * Models an XML return element whose value attribute getValue reports as "false" when it is absent
 * or empty.
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.apache.commons.lang3.StringUtils;

@XStreamAlias("return")
public class ReturnElement {
    @XStreamAsAttribute
    public String value = "false";

    /**
     * Both a missing attribute and an explicit empty string yield "false".
     */
    public String getValue() {
        if (StringUtils.isEmpty(value)) {
            return "false";
        }
        return value;
    }
}
