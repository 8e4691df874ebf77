/*
 * XStream model of a "for" element with name, value, type and object attributes and one nested
 * ref.
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@XStreamAlias("for")
public class ForElement {


    @XStreamAsAttribute
    public String name;
    @XStreamAsAttribute
    public String value;
    @XStreamAsAttribute
    public String type;
    @XStreamAsAttribute
    public String object;

    @XStreamAlias("ref")
    RefElement ref;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getObject() {
        return object;
    }

    public RefElement getRef() {
        return ref;
    }

    /**
     * Splits value on commas without trimming, so "a, b" gives "a" and " b". A null or empty value
     * returns null rather than an empty list, and Arrays.asList gives a fixed-size list that
     * cannot be added to.
     */
    public List<String> getVariables() {

        if(StringUtils.isEmpty(value)){
            return null;
        }

        String[] split = value.split(",");
        return Arrays.asList(split);
    }
}
