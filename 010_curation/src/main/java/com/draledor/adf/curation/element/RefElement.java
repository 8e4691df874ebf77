/*
 * Models one XML ref element, read by XStream, with attributes plus optional nested if, elseIf,
 * else, string, datetime, return, continue and set children. getVar lazily assigns a generated
 * variable name from a shared counter and stores it, so every later call returns the same name.
 * Some getters rewrite single quotes to double quotes in the stored field.
 */
package com.draledor.adf.curation.element;

import com.draledor.adf.curation.entity.Constant;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@XStreamAlias("ref")
public class RefElement {

    @XStreamAsAttribute
    public String method;

    @XStreamAsAttribute
    public String parameter;

    @XStreamAsAttribute
    public String resultType;

    @XStreamAsAttribute
    public String var;

    @XStreamAsAttribute
    public String value;

    @XStreamAsAttribute
    public String udf;

    @XStreamAsAttribute
    public String resultColumn;

    @XStreamAsAttribute
    public boolean isPK;

    /**
     * The if, elseIf and else children are kept separately. elseIf may repeat, and the others
     * appear at most once.
     */
    @XStreamAlias("if")
    IfAndElseElement ifElement;

    /**
     * Implicit means repeated elseIf elements sit directly under ref with no wrapper element. The
     * list starts empty rather than null.
     */
    @XStreamImplicit(itemFieldName = "elseIf")
    List<IfAndElseElement> elseIfElement = new ArrayList<>();

    @XStreamAlias("else")
    IfAndElseElement elseElement;

    @XStreamAsAttribute
    public FailDataElement failData;

    @XStreamAsAttribute
    public String hook;

    StringElement string;

    DateTimeElement datetime;

    @XStreamAlias("return")
    ReturnElement returnElement;

    @XStreamAlias("continue")
    ContinueElement continueElement;

    @XStreamAlias("set")
    SetElement setElement;

    public SetElement getSetElement() {
        return setElement;
    }

    public ReturnElement getReturnElement() {
        return returnElement;
    }

    public String getHook() {
        return hook;
    }

    public StringElement getString() {
        return string;
    }

    public DateTimeElement getDatetime() {
        return datetime;
    }

    /**
     * Names an unnamed ref on first use. With the counter at 4, resultType Map gives map5, List
     * gives list5, and anything else gives var5. The name is stored, so the counter advances only
     * once per element.
     */
    public String getVar() {
        if (StringUtils.isEmpty(var)) {
            if ("Map".equals(resultType)) {
                var = StringUtils.join("map", Constant.ATOMIC_INTEGER.incrementAndGet());
                return var;
            }
            if ("List".equals(resultType)) {
                var = StringUtils.join("list", Constant.ATOMIC_INTEGER.incrementAndGet());
                return var;
            }
            var = StringUtils.join("var", Constant.ATOMIC_INTEGER.incrementAndGet());
            return var;
        }
        return var;
    }

    /**
     * Returns null for a null or empty value. Otherwise it returns the comma-split tokens as a
     * fixed-size list.
     */
    public List<String> getVariables() {
        if (StringUtils.isEmpty(value))
            return null;
        String[] split = value.split(",");
        return Arrays.asList(split);
    }

    public FailDataElement getFailData() {
        return failData;
    }

    public String getUdf() {
        return udf;
    }

    public String getResultColumn() {
        return resultColumn;
    }

    public boolean isPK() {
        return isPK;
    }

    public String getValue() {
        return value;
    }

    public String getResultType() {
        return resultType;
    }

    public String getMethod() {
        return method;
    }

    /**
     * The quote conversion is written back to the field, so it happens once and the later result
     * is unchanged.
     */
    public String getParameter() {
        if (StringUtils.isNotEmpty(parameter))
            parameter = parameter.replaceAll("'", "\"");
        return parameter;
    }

    public IfAndElseElement getIfElement() {
        return ifElement;
    }

    public List<IfAndElseElement> getElseIfElement() {
        return elseIfElement;
    }

    public IfAndElseElement getElseElement() {
        return elseElement;
    }

    @Override
    public String toString() {
        return "RefElement{" +
                "method='" + method + '\'' +
                ", parameter='" + parameter + '\'' +
                ", resultType='" + resultType + '\'' +
                ", var='" + var + '\'' +
                ", value='" + value + '\'' +
                ", udf='" + udf + '\'' +
                ", resultColumn='" + resultColumn + '\'' +
                ", isPK=" + isPK +
                ", ifElement=" + ifElement +
                ", hook=" + hook +
                ", elseIfElement=" + elseIfElement +
                ", elseElement=" + elseElement +
                ", failData=" + failData +
                '}';
    }
}
