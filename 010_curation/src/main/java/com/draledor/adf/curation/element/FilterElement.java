/*
 * XStream model of a "filter" element with udf, parameter and hook attributes, each starting as
 * empty text.
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * Filter Element
 */
@XStreamAlias("filter")
public class FilterElement implements Serializable {

    /**
     * 该过滤使用的自定义方法
     */
    @XStreamAsAttribute
    String udf = "";
    /**
     * 该过滤的输入参数
     */
    @XStreamAsAttribute
    String parameter = "";
    @XStreamAsAttribute
    String hook = "";

    public String getUdf() {
        return udf;
    }

    public String getParameter() {
        return parameter;
    }

    public String getHook() {
        // Null or empty gives "". Otherwise single quotes become double quotes in the returned
        // copy only and the field is left unchanged, unlike ColumnElement.getVar.
        if (StringUtils.isEmpty(hook)) {
            return "";
        }
        return hook.replaceAll("'", "\"");
    }
}
