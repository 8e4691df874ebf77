/*
 * XStream model of a "column" element. It holds attributes such as name, value, var, rule and
 * boolean flags, nested if / elseIf / else branches, ref lists, and string, datetime and set
 * children. Some getters rewrite the stored field on read: getVar turns single quotes into double
 * quotes, while getHardCode strips them. isShowVariable is excluded from XML, and basicRefs is
 * filled through its setter.
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Column Element
 */
@XStreamAlias("column")
public class ColumnElement implements Serializable {

    @XStreamAsAttribute
    public String name;
    @XStreamAsAttribute
    public String value;
    @XStreamAsAttribute
    public String var;
    @XStreamAsAttribute
    public boolean isPK ;
    @XStreamAsAttribute
    public String rule;
    @XStreamAsAttribute
    public boolean mustExist;
    @XStreamAsAttribute
    public String validation;

    @XStreamAlias("if")
    IfAndElseElement ifElement;
    /**
     * XStreamImplicit collects repeated elseIf tags directly inside the column into this list, in
     * document order and with no wrapping element.
     */
    @XStreamImplicit(itemFieldName = "elseIf")
    List<IfAndElseElement> elseIfElement = new ArrayList<>();
    @XStreamAlias("else")
    IfAndElseElement elseElement;
    @XStreamImplicit(itemFieldName = "ref")
    List<RefElement> refs = new ArrayList<>();

    @XStreamAsAttribute
    String hardCode;
    @XStreamAsAttribute
    MultiplyElement multiply;
    /**
     * Excluded from XML by XStreamOmitField; callers change it only through setShowVariable.
     */
    @XStreamOmitField
    private boolean isShowVariable = true;
    @XStreamAlias("string")
    StringElement string;
    @XStreamAlias("datetime")
    DateTimeElement datetime;
    @XStreamAsAttribute
    public boolean trim = false;
    @XStreamAlias("set")
    SetElement setElement;


    public SetElement getSetElement() {
        return setElement;
    }

    public StringElement getString() {
        return string;
    }

    public DateTimeElement getDatetime() {
        return datetime;
    }

    public MultiplyElement getMultiply() {
        return multiply;
    }

    public boolean isShowVariable() {
        return isShowVariable;
    }

    public void setShowVariable(boolean showVariable) {
        isShowVariable = showVariable;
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

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getVar() {

        // For example, 'a' becomes "a". The converted text is stored back, so later calls see it
        // unchanged, and null or empty is returned as is.
        if (StringUtils.isNotEmpty(var)) {
            var = var.replaceAll("'","\"");
        }
        return var;

    }

    public boolean isPK() {
        return isPK;
    }

    public String getRule() {
        return rule;
    }

    public boolean isMustExist() {
        return mustExist;
    }

    public String getValidation() {
        return validation;
    }

    public String getHardCode() {
        // Unlike getVar, this deletes single quotes, so 'X1' becomes X1, and the field keeps the
        // stripped value.
        if (StringUtils.isNotEmpty(hardCode)) {
            hardCode = hardCode.replaceAll("'", "");
        }
        return hardCode;
    }

    public void setHardCode(String hardCode) {
        this.hardCode = hardCode;
    }

    public List<RefElement> getRefs() {
        return refs;
    }

    public void setRefs(List<RefElement> refs) {
        this.refs = refs;
    }

    public boolean isTrim() {
        return trim;
    }

    public void setTrim(boolean trim) {
        this.trim = trim;
    }

    /**
     * Kept apart from refs, which receives the implicit ref tags.
     */
    List<RefElement> basicRefs = new ArrayList<>();

    public List<RefElement> getBasicRefs() {
        return basicRefs;
    }

    public void setBasicRefs(List<RefElement> basicRefs) {
        this.basicRefs = basicRefs;
    }

    @Override
    public String toString() {
        return "ColumnElement{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", isPK=" + isPK +
                ", rule='" + rule + '\'' +
                ", mustExist=" + mustExist +
                ", validation='" + validation + '\'' +
                '}';
    }
}
