/*
 * Carries a target class name, a method name and two index-aligned lists, parameter class names
 * and parameter values as strings, for a remote call. The builder path, getParam followed by param
 * or a typed variant, fills the lists, while the four-argument constructor and the Str setters
 * parse JSON text into them. convertToObject turns a string value back into a String, Boolean,
 * Integer or Long, choosing by class name.
 */
package com.draledor.adf.grid.mbean.common;

import com.draledor.adf.grid.utils.JsonUtils;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * MbeanParams Description: mbean parameters
 *
 */
public class MbeanParams implements Serializable {


    /**
     * The match is by class name, so int.class or any other class falls through and gets the raw
     * string: (Integer.class, "42") gives 42, (Boolean.class, "yes") gives false, and
     * (Integer.class, "abc") throws NumberFormatException.
     */
    public static Object convertToObject(Class cls, String value) {
        if (cls.getName().equals(String.class.getName())) {
            return value;
        } else if (cls.getName().equals(Boolean.class.getName())) {
            return Boolean.valueOf(value);
        } else if (cls.getName().equals(Integer.class.getName())) {
            return Integer.parseInt(value);

        } else if (cls.getName().equals(Long.class.getName())) {
            return Long.parseLong(value);

        }
        return value;
    }

    /**
     * Only the constructor and the setter set this value, and the builder methods leave it
     * untouched; adfManageInvoke encodes getParamCls itself instead of reading this.
     */
    public String getParamClsStr() {
        return paramClsStr;
    }

    public void setParamClsStr(String paramClsStr) {
        this.paramClsStr = paramClsStr;
        // The parsed list replaces any parameter class names that were added before, and the value
        // list is not checked for the same length.
        paramCls = JsonUtils.jsonToObject(paramClsStr, List.class);
    }

    public String getParamValueStr() {
        return paramValueStr;
    }

    public void setParamValueStr(String paramValueStr) {
        this.paramValueStr = paramValueStr;
        paramValue = JsonUtils.jsonToObject(paramValueStr, List.class);
    }

    /**
     * Entry i of paramCls names the type of entry i of paramValue, so both lists must grow and
     * shrink together.
     */
    private List<String> paramCls = new ArrayList<String>();
    private List<String> paramValue = new ArrayList<String>();
    private String paramClsStr;
    private String paramValueStr;

    public static MbeanParams getParam(String clsName, String methodName) {
        return new MbeanParams(clsName, methodName);
    }

    /**
     * Both lists are appended together, so alignment is kept: getParam("A","m").paramLong(5L)
     * gives the class list java.lang.Long and the value list 5.
     */
    public MbeanParams param(String paramCls, String param) {
        this.paramCls.add(paramCls);
        paramValue.add(param);
        return this;
    }

    public MbeanParams paramStirng(String param) {
        return param(String.class.getName(), param);
    }

    public MbeanParams paramLong(Long param) {
        // The argument must not be null, because its toString result becomes the stored value.
        return param(Long.class.getName(), param.toString());
    }

    public MbeanParams paramInteger(Integer param) {
        return param(Integer.class.getName(), param.toString());
    }

    public MbeanParams paramBoolean(Boolean param) {
        return param(Boolean.class.getName(), param.toString());
    }


    /**
     * Only the two lists are emptied; the class name, method name and JSON strings are kept.
     */
    public MbeanParams clear() {
        this.paramCls.clear();
        paramValue.clear();
        return this;
    }

    public List<String> getParamCls() {
        return paramCls;
    }

    public List<String> getParamValue() {
        return paramValue;
    }

    @ConstructorProperties({"clsName", "methodName", "paramClsStr", "paramValueStr"})
    public MbeanParams(String clsName, String methodName,
                       String paramClsStr, String paramValueStr) {
        this.clsName = clsName;
        this.methodName = methodName;
        this.paramClsStr = paramClsStr;
        this.paramValueStr = paramValueStr;
        // The lists created by the field initializers are replaced by the lists parsed from the
        // two JSON strings.
        this.paramCls = com.draledor.adf.grid.utils.JsonUtils.jsonToObject(paramClsStr, List.class);
        this.paramValue = com.draledor.adf.grid.utils.JsonUtils.jsonToObject(paramValueStr, List.class);
    }


    /**
     * The lists keep their empty initial values and both JSON strings stay null.
     */
    @ConstructorProperties({"clsName", "methodName"})
    public MbeanParams(String clsName, String methodName) {
        this.clsName = clsName;
        this.methodName = methodName;
    }

    public String getClsName() {
        return clsName;
    }

    public void setClsName(String clsName) {
        this.clsName = clsName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    private String clsName;
    private String methodName;


}
