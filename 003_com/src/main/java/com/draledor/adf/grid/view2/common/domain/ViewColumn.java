/*
 * Describes one column of a data view: its view path, column name, value type and whether it is a
 * primary column. It travels through the GemFire cache as a DataSerializable. Both toData and
 * fromData hand the runtime class and this instance to DataSerializerExt, so that helper decides
 * the field encoding, and writing and reading must both go through it to stay in step.
 */
package com.draledor.adf.grid.view2.common.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Represents a data view column
 *
 */
public final class ViewColumn implements DataSerializable {

    private static final long serialVersionUID = -5081936203347804481L;
    /**
     * view path
     */
    private String viewPath;
    /**
     * column name
     */
    private String column;
    /**
     * column data type
     */
    private ViewColumnType type;
    /**
     * flag for primary column
     */
    private boolean primary = false;


    public String getViewPath() {
        return viewPath;
    }

    public void setViewPath(String viewPath) {
        this.viewPath = viewPath;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public ViewColumnType getType() {
        return type;
    }

    public void setType(ViewColumnType type) {
        this.type = type;
    }

    /**
     * Stays false unless set, because the field starts as false.
     */
    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    @Override
    public void toData(DataOutput out) throws IOException {
        DataSerializerExt.toData(this.getClass(), this, out);
    }

    @Override
    public void fromData(DataInput in) throws IOException, ClassNotFoundException {
        DataSerializerExt.fromData(this.getClass(), this, in);
    }
}
