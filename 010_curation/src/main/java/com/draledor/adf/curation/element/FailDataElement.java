/*
 * XStream model of a "failData" element whose attributes describe a failure record: a must-exist
 * flag, area and interface identifiers, an error code, five keys, a timestamp and the error value.
 * init rewrites every field in place, turning single quotes into double quotes and replacing empty
 * values with an empty quoted literal. Until init runs, the getters return the raw attribute text.
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

@XStreamAlias("failData")
public class FailDataElement implements Serializable {

    /**
     * mustExist is kept as text here, unlike the boolean field of the same name in ColumnElement.
     */
    @XStreamAsAttribute
    String mustExist = "";
    @XStreamAsAttribute
    String functionalArea = "";
    @XStreamAsAttribute
    String interfaceID = "";
    @XStreamAsAttribute
    String errorCode = "";
    @XStreamAsAttribute
    String sourceSystem = "";
    @XStreamAsAttribute
    String businessArea = "";
    @XStreamAsAttribute
    String key1 = "";
    @XStreamAsAttribute
    String key2 = "";
    @XStreamAsAttribute
    String key3 = "";
    @XStreamAsAttribute
    String key4 = "";
    @XStreamAsAttribute
    String key5 = "";
    /**
     * The initializer formats the clock at construction in the 14-digit yyyyMMddHHmmss form, and a
     * timeStamp attribute in the XML replaces it.
     */
    @XStreamAsAttribute
    String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    @XStreamAsAttribute
    String errorValue = "";

    /**
     * A second call changes nothing: converted values contain no single quotes, and the empty
     * quoted literal is itself non-empty.
     */
    public void init() {

        mustExist = processStringWithQuot(mustExist);
        errorValue = processStringWithQuot(errorValue);
        timeStamp = processStringWithQuot(timeStamp);
        key5 = processStringWithQuot(key5);
        key4 = processStringWithQuot(key4);
        key3 = processStringWithQuot(key3);
        key2 = processStringWithQuot(key2);
        key1 = processStringWithQuot(key1);
        businessArea = processStringWithQuot(businessArea);
        sourceSystem = processStringWithQuot(sourceSystem);
        errorCode = processStringWithQuot(errorCode);
        interfaceID = processStringWithQuot(interfaceID);
        functionalArea = processStringWithQuot(functionalArea);
    }

    /**
     * Null or empty input gives the two-character text of a pair of double quotes, so an empty
     * attribute becomes an empty quoted literal instead of blank text. Otherwise 'E01' becomes
     * "E01".
     */
    private final String processStringWithQuot(String value) {
        if (StringUtils.isNotEmpty(value)) {
            return value.replaceAll("'", "\"");
        }
        return "\"\"";
    }


    public String getMustExist() {
        return mustExist;
    }

    public String getFunctionalArea() {
        return functionalArea;
    }

    public String getInterfaceID() {
        return interfaceID;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public String getBusinessArea() {
        return businessArea;
    }

    public String getKey1() {
        return key1;
    }

    public String getKey2() {
        return key2;
    }

    public String getKey3() {
        return key3;
    }

    public String getKey4() {
        return key4;
    }

    public String getKey5() {
        return key5;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getErrorValue() {
        return errorValue;
    }

    @Override
    public String toString() {
        return "FailDataElement{" +
                "mustExist='" + mustExist + '\'' +
                ", functionalArea='" + functionalArea + '\'' +
                ", interfaceID='" + interfaceID + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", sourceSystem='" + sourceSystem + '\'' +
                ", businessArea='" + businessArea + '\'' +
                ", key1='" + key1 + '\'' +
                ", key2='" + key2 + '\'' +
                ", key3='" + key3 + '\'' +
                ", key4='" + key4 + '\'' +
                ", key5='" + key5 + '\'' +
                ", timeStamp='" + timeStamp + '\'' +
                ", errorValue='" + errorValue + '\'' +
                '}';
    }
}
