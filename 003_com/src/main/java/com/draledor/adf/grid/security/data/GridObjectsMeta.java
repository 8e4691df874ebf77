/*
 * Holds metadata for one named grid object: its description, validity, kind and two timestamps. It
 * is serialized by hand, field by field, and toData and fromData share one fixed order.
 */
package com.draledor.adf.grid.security.data;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.draledor.adf.grid.master.domain.ValidStatus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Meta data of a grid object, e.g. a region, a remote service, a grid or a group.
 */
public class GridObjectsMeta implements DataSerializable {

    /**
     * Version id for Java serialization, which DataSerializable inherits from Serializable.
     */
    private static final long serialVersionUID = 6174720099090494921L;

    private String objectName;
    private String objectDescription;
    private ValidStatus valid;
    private GridObjectType objectType ;
    /**
     * Both timestamps start at construction time in epoch milliseconds, and fromData overwrites
     * them with the stored values.
     */
    private Long updateTime = System.currentTimeMillis() ;
    private Long lastSyncTime = System.currentTimeMillis();

    public ValidStatus getValid() {
        return valid;
    }

    public void setValid(ValidStatus valid) {
        this.valid = valid;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public GridObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(GridObjectType objectType) {
        this.objectType = objectType;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public String getObjectDescription() {
        return objectDescription;
    }

    public void setObjectDescription(String objectDescription) {
        this.objectDescription = objectDescription;
    }

    /**
     * Writes name, description, validity, type, update time and sync time. Both times must be
     * non-null here, because writeLong takes a primitive long and unboxing a null Long throws
     * NullPointerException.
     */
    @Override
    public void toData(final DataOutput out) throws IOException {
        DataSerializer.writeString(objectName, out);
        DataSerializer.writeString(objectDescription, out);
        DataSerializer.writeEnum(valid, out);
        DataSerializer.writeEnum(objectType, out);
        DataSerializer.writeLong(updateTime, out);
        DataSerializer.writeLong(lastSyncTime, out);
    }

    /**
     * Reads the six fields in exactly the toData order, so adding a field means changing both
     * methods at the same position or old and new members cannot exchange data.
     */
    @Override
    public void fromData(final DataInput in) throws IOException, ClassNotFoundException {
        objectName = DataSerializer.readString(in);
        objectDescription = DataSerializer.readString(in);
        valid = DataSerializer.readEnum(ValidStatus.class, in);
        objectType = DataSerializer.readEnum(GridObjectType.class, in);
        updateTime = DataSerializer.readLong(in);
        lastSyncTime = DataSerializer.readLong(in);
    }

    /**
     * Lists every field in declaration order and prints null for unset ones.
     */
    @Override
    public String toString() {
        return "GridObjectsMeta [objectName=" + objectName
                + ", objectDescription=" + objectDescription + ", valid="
                + valid + ", objectType=" + objectType + ", updateTime="
                + updateTime + ", lastSyncTime=" + lastSyncTime + "]";
    }


}
