/*
 * Links one object key to a parent object key and a set of parent group keys, with GemFire
 * serialization handed to DataSerializerExt in both directions.
 */
package com.draledor.adf.grid.security.data;

import com.gemstone.gemfire.DataSerializable;
import com.google.common.collect.Sets;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;

/**
 * Maps an objectKey to its parent object key and its parent groups.
 */
public class GridObjectsRelationship implements DataSerializable {

    private static final long serialVersionUID = -6704406219801221265L;

    private String objectKey;


    private String parentObjectKey;

    /**
     * Starts as an empty mutable HashSet, so callers can add groups to the returned set without
     * setting one first.
     */
    private Set<String> parentGroupSet = Sets.newHashSet();

    @Override
    public void toData(DataOutput out) throws IOException {
        DataSerializerExt.toData(this.getClass(), this, out);
    }

    @Override
    public void fromData(DataInput in) throws IOException, ClassNotFoundException {
        DataSerializerExt.fromData(this.getClass(), this, in);
    }


    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public String getParentObjectKey() {
        return parentObjectKey;
    }

    public void setParentObjectKey(String parentObjectKey) {
        this.parentObjectKey = parentObjectKey;
    }

    /**
     * Returns the live set, not a copy, so changes made through it alter this object.
     */
    public Set<String> getParentGroupSet() {
        return parentGroupSet;
    }

    /**
     * Replaces the set by reference; passing null leaves getParentGroupSet returning null.
     */
    public void setParentGroupSet(Set<String> parentGroupSet) {
        this.parentGroupSet = parentGroupSet;
    }

}
