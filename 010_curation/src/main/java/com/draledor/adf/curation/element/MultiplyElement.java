/*
 * Models one XML multiply element whose attributes are read by XStream. Its comma-separated var
 * attribute can be split into a list.
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@XStreamAlias("multiply")
public class MultiplyElement implements Serializable {
    @XStreamAsAttribute
    public String value;

    @XStreamAsAttribute
    public String parameter;

    @XStreamAsAttribute
    public String method;

    @XStreamAsAttribute
    public String var;

    /**
     * A primitive int, so it is 0 when the attribute is absent.
     */
    @XStreamAsAttribute
    public int order;

    /**
     * Returns null for a null or empty var. For example, a,b gives the fixed-size list [a, b],
     * with tokens untrimmed.
     */
    public List<String> splitVar() {
        if (StringUtils.isNotEmpty(var)) {
            String[] split = var.split(",");
            return Arrays.asList(split);
        }
        return null;
    }

    public String getVar() {
        return var;
    }

    public int getOrder() {
        return order;
    }

    public String getValue() {
        return value;
    }

    public String getParameter() {
        return parameter;
    }

    public String getMethod() {
        return method;
    }

    @Override
    public String toString() {
        return "MultiplyElement{" +
                "value='" + value + '\'' +
                ", parameter='" + parameter + '\'' +
                ", method='" + method + '\'' +
                ", var='" + var + '\'' +
                ", order=" + order +
                '}';
    }
}
