/*
 * Links a group code to a view path and travels through the GemFire cache as a DataSerializable.
 * Both toData and fromData pass the runtime class to DataSerializerExt, so the writer and the
 * reader stay in step through that one helper.
 */
package com.draledor.adf.grid.view2.common.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Represents a view group
 *
 */
public final class ViewGroup implements DataSerializable {

    /**
     * Used by standard Java serialization, since DataSerializable extends Serializable; GemFire's
     * own path goes through toData and fromData.
     */
    private static final long serialVersionUID = 119168627134882732L;
    /**
     * view path
     */
    private String viewPath;

    /**
     * group code
     */
    private String code;

    public String getViewPath() {
        return viewPath;
    }

    public void setViewPath(String viewPath) {
        this.viewPath = viewPath;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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
