/*
 * Models an XML udf element, read by XStream. The element's text body goes into udf and its
 * attributes go into name, parameter and resultType. getParameter turns a bare comma list into a
 * typed Java parameter list.
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * ToAttributedValueConverter with udf maps the element's text content to the udf field and every
 * other field to an attribute.
 */
@XStreamAlias("udf")
@XStreamConverter(value = ToAttributedValueConverter.class, strings = {"udf"})
public class UdfElement implements Serializable {
    public String udf;

    @XStreamAsAttribute
    public String name;

    @XStreamAsAttribute
    public String parameter;

    @XStreamAsAttribute
    public String resultType;

    public String getResultType() {
        return resultType;
    }

    public String getUdf() {
        return udf;
    }

    public String getName() {
        return name;
    }

    // Returns a null or empty parameter unchanged. For example, a,b becomes String a,String b,
    // while int a,b is returned as written because its first token contains a space. Only the
    // first token is checked, so mixed lists pass through untouched.
    public String getParameter() {
        if (StringUtils.isEmpty(parameter))
            return parameter;

        String[] split = parameter.split(",");

        String trimParameter = StringUtils.trim(split[0]);

        //If trimParameter contains a whitespace, it is likely that the parameter type is defined in OGNL;
        boolean contains = trimParameter.contains(" ");
        if (contains)
            return parameter;  //Up to developers to ensure the correctness.

        return StringUtils.join("String ", parameter.replaceAll(",", ",String "));
    }

    @Override
    public String toString() {
        return "UdfElement{" +
                "udf='" + udf + '\'' +
                ", name='" + name + '\'' +
                ", parameter='" + parameter + '\'' +
                '}';
    }
}
