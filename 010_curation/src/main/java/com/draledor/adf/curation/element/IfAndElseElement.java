/*
 * Shared XStream model for if, elseIf and else nodes, which nest recursively through ifElement,
 * elseIfElement and elseElement. Each node may carry a test condition and actions such as a value,
 * ref, failData, string, datetime, set, writeTo, return or continue child. getTest normalises
 * quotes in the condition text.
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/****
 * 该类是IF、ELSE、ElseIf的公共元素类
 */
public class IfAndElseElement {

    @XStreamAsAttribute
    public String test;
    @XStreamAsAttribute
    RefElement ref;
    @XStreamAsAttribute
    public String value;
    @XStreamAsAttribute
    public FailDataElement failData;
    @XStreamAlias("if")
    IfAndElseElement ifElement;
    /**
     * Repeated elseIf children collect here in document order, which allows nesting to any depth
     * inside a branch.
     */
    @XStreamImplicit(itemFieldName = "elseIf")
    List<IfAndElseElement> elseIfElement = new ArrayList<>();
    @XStreamAlias("else")
    IfAndElseElement elseElement;

    /**
     * These have no alias, so XStream maps them under their field names, "string" and "datetime".
     */
    StringElement string;
    DateTimeElement datetime;
    @XStreamAlias("return")
    ReturnElement returnElement;
    @XStreamAlias("continue")
    ContinueElement continueElement;
    @XStreamAlias("set")
    SetElement setElement;

    @XStreamAlias("writeTo")
    WriteToElement writeToElement;

    public SetElement getSetElement() {
        return setElement;
    }

    public ContinueElement getContinueElement() {
        return continueElement;
    }

    public ReturnElement getReturnElement() {
        return returnElement;
    }

    public StringElement getString() {
        return string;
    }

    public DateTimeElement getDatetime() {
        return datetime;
    }

    public FailDataElement getFailData() {
        return failData;
    }

    public String getValue() {
        return value;
    }

    public String getTest() {
        // A null or empty test gives "". Otherwise single quotes become double quotes and the
        // field keeps the change, so x=='Y' becomes x=="Y".
        if(StringUtils.isEmpty(test)){
            return "";
        }else{
            if(test.contains("'")){
                test = test.replaceAll("'","\"");
            }
        }
        return test;
    }

    public RefElement getRef() {
        return ref;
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

    public WriteToElement getWriteToElement() {
        return writeToElement;
    }
}
