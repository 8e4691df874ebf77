/*
 * One stored record of a region's PDX type history: the region path, its version and the one
 * before it, both types, and the operation, key, user and time of the event that produced it.
 * Instances cross the cache as DataSerializable, with toData and fromData writing and reading the
 * nine fields in one fixed order. equals and hashCode compare all nine.
 */
package com.draledor.adf.grid.data.verhist;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.pdx.internal.PdxType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class VerHistValue implements DataSerializable {

    /**
     * Applies to Java serialization, which DataSerializable extends; the cache's own format is set
     * by toData and fromData.
     */
    private static final long serialVersionUID = 3260987100974923170L;

    private String gridPath;

    /**
     * Decimal string: "1" for a region's first entry and one higher for each appended entry.
     */
    private String version;

    /**
     * "0" for the first entry, otherwise the version of the entry this one follows.
     */
    private String prevVer;

    private PdxType pdxType;

    /**
     * Null for the first entry.
     */
    private PdxType prevPdxType;

    /**
     * Operation.toString() of the triggering event; bizKey is its key as a string, which is parsed
     * as JSON where possible.
     */
    private String operation;
    private String bizKey;

    /**
     * Value of the update-user field on the event's PDX instance, possibly null.
     */
    private String who;

    /**
     * Milliseconds since the epoch when the entry was built. toData unboxes it, so it must be set
     * before serializing.
     */
    private Long when;

    /**
     * Public no-arg constructor that DataSerializable needs in order to create an instance before
     * fromData fills it.
     */
    public VerHistValue() {
    }

    /**
     * Leaves the other fields to setters; storeVerHist sets all of them.
     */
    public VerHistValue(String gridPath, String version, PdxType pdxType) {
        super();
        this.gridPath = gridPath;
        this.version = version;
        this.pdxType = pdxType;
    }

    @Override
    public void fromData(DataInput in) throws IOException,
            ClassNotFoundException {
        // Reads must follow toData's order exactly, so adding a field means changing both methods
        // in step.
        gridPath = DataSerializer.readString(in);
        version = DataSerializer.readString(in);
        prevVer = DataSerializer.readString(in);
        // Types are written as objects, so a null type, such as prevPdxType on a first entry,
        // round-trips as null.
        pdxType = DataSerializer.readObject(in);
        prevPdxType = DataSerializer.readObject(in);
        operation = DataSerializer.readString(in);
        bizKey = DataSerializer.readString(in);
        who = DataSerializer.readString(in);
        when = DataSerializer.readLong(in);
    }

    @Override
    public void toData(DataOutput out) throws IOException {
        DataSerializer.writeString(gridPath, out);
        DataSerializer.writeString(version, out);
        DataSerializer.writeString(prevVer, out);
        DataSerializer.writeObject(pdxType, out);
        DataSerializer.writeObject(prevPdxType, out);
        DataSerializer.writeString(operation, out);
        DataSerializer.writeString(bizKey, out);
        DataSerializer.writeString(who, out);
        DataSerializer.writeLong(when, out);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGridPath() {
        return gridPath;
    }

    public void setGridPath(String gridPath) {
        this.gridPath = gridPath;
    }

    public PdxType getPdxType() {
        return pdxType;
    }

    public void setPdxType(PdxType pdxType) {
        this.pdxType = pdxType;
    }

    public String getWho() {
        return who;
    }

    public void setWho(String who) {
        this.who = who;
    }

    public Long getWhen() {
        return when;
    }

    public void setWhen(Long when) {
        this.when = when;
    }

    public String getPrevVer() {
        return prevVer;
    }

    public void setPrevVer(String prevVer) {
        this.prevVer = prevVer;
    }

    public PdxType getPrevPdxType() {
        return prevPdxType;
    }

    public void setPrevPdxType(PdxType prevPdxType) {
        this.prevPdxType = prevPdxType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getBizKey() {
        return bizKey;
    }

    public void setBizKey(String bizKey) {
        this.bizKey = bizKey;
    }

    @Override
    public int hashCode() {
        // Mixes the same nine fields that equals compares, which keeps the two consistent; null
        // fields count as 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bizKey == null) ? 0 : bizKey.hashCode());
        result = prime * result + ((gridPath == null) ? 0 : gridPath.hashCode());
        result = prime * result + ((operation == null) ? 0 : operation.hashCode());
        result = prime * result + ((pdxType == null) ? 0 : pdxType.hashCode());
        result = prime * result + ((prevPdxType == null) ? 0 : prevPdxType.hashCode());
        result = prime * result + ((prevVer == null) ? 0 : prevVer.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        result = prime * result + ((when == null) ? 0 : when.hashCode());
        result = prime * result + ((who == null) ? 0 : who.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "VerHistValue [gridPath=" + gridPath + ", version=" + version
                + ", prevVer=" + prevVer + ", pdxType=" + pdxType
                + ", prevPdxType=" + prevPdxType + ", operation=" + operation
                + ", bizKey=" + bizKey + ", who=" + who + ", when=" + when + "]";
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries are equal only when every field matches, including who and when, so two
        // writes of the same version at different times are not equal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VerHistValue other = (VerHistValue) obj;
        if (bizKey == null) {
            if (other.bizKey != null)
                return false;
        } else if (!bizKey.equals(other.bizKey))
            return false;
        if (gridPath == null) {
            if (other.gridPath != null)
                return false;
        } else if (!gridPath.equals(other.gridPath))
            return false;
        if (operation == null) {
            if (other.operation != null)
                return false;
        } else if (!operation.equals(other.operation))
            return false;
        if (pdxType == null) {
            if (other.pdxType != null)
                return false;
        } else if (!pdxType.equals(other.pdxType))
            return false;
        if (prevPdxType == null) {
            if (other.prevPdxType != null)
                return false;
        } else if (!prevPdxType.equals(other.prevPdxType))
            return false;
        if (prevVer == null) {
            if (other.prevVer != null)
                return false;
        } else if (!prevVer.equals(other.prevVer))
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        if (when == null) {
            if (other.when != null)
                return false;
        } else if (!when.equals(other.when))
            return false;
        if (who == null) {
            if (other.who != null)
                return false;
        } else if (!who.equals(other.who))
            return false;
        return true;
    }

}
