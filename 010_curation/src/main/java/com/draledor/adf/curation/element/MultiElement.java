/*
 * Models one XML multi element whose attributes are read by XStream. It can hold one nested ref
 * element. The value attribute is exposed as a comma-split variable list.
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@XStreamAlias("multi")
public class MultiElement {
    @XStreamAsAttribute
    public String method;

    @XStreamAsAttribute
    public String parameter;

    @XStreamAsAttribute
    public String var;

    @XStreamAsAttribute
    public String name;

    @XStreamAsAttribute
    public String value;

    @XStreamAsAttribute
    public String type;

    @XStreamAsAttribute
    public String object;

    @XStreamAsAttribute
    public boolean needElse;

    @XStreamAlias("ref")
    RefElement ref;

    public String getMethod() {
        return method;
    }

    /**
     * Rewrites single quotes to double quotes in the stored field itself, so later reads and
     * toString also see the converted text.
     */
    public String getParameter() {
        if (StringUtils.isNotEmpty(parameter))
            parameter = parameter.replaceAll("'", "\"");
        return parameter;
    }

    public String getVar() {
        return var;
    }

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

    public boolean isNeedElse() {
        return needElse;
    }

    /**
     * Returns null, not an empty list, when value is null or empty. Otherwise it returns a
     * fixed-size list backed by the split array, with tokens untrimmed.
     */
    public List<String> getVariables() {
        if (StringUtils.isEmpty(value))
            return null;
        String[] split = value.split(",");
        return Arrays.asList(split);
    }
}
