/*
 * Holds a domain id and writes it to, or reads it from, GemFire data streams by handing itself and
 * its own class to DataSerializerExt.
 */
package com.draledor.adf.grid.view2.common.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Represents a domain definition, stored by its id
 *
 */
public final class DomainDef implements DataSerializable {

    private static final long serialVersionUID = -2716482930463517736L;
    /**
     * domain id
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void toData(DataOutput out) throws IOException {
        // fromData passes the same class, so writing and reading go through the same field
        // handling.
        DataSerializerExt.toData(this.getClass(), this, out);
    }

    @Override
    public void fromData(DataInput in) throws IOException, ClassNotFoundException {
        // Fills this instance in place; GemFire first creates it through the implicit no-argument
        // constructor.
        DataSerializerExt.fromData(this.getClass(), this, in);
    }
}
