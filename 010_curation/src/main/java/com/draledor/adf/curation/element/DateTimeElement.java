/*
 * Wraps the value attribute of a "datetime" element. getValue swaps single quotes for double
 * quotes and stores the result, so 'yyyyMMdd' becomes "yyyyMMdd".
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.apache.commons.lang3.StringUtils;

@XStreamAlias("datetime")
public class DateTimeElement {

    @XStreamAsAttribute
    String value = null;

    public String getValue() {
        if(StringUtils.isNotEmpty(value)){
            value = value.replaceAll("'","\"");
        }
        return value;
    }
}
