package com.draledor.adf.grid.view2.common.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Represents a data view; a view that does not load data is a logic view, computed when read.
 *
 */
public final class ViewInfo implements DataSerializable {

    private static final long serialVersionUID = 2917493712350713540L;
    /**
     * view path
     */
    private String viewPath;
    /**
     * flag for a view whose data is built into its region
     */
    private boolean loadData = false;

    public String getViewPath() {
        return viewPath;
    }

    public void setViewPath(String viewPath) {
        this.viewPath = viewPath;
    }

    public boolean isLoadData() {
        return loadData;
    }

    public void setLoadData(boolean loadData) {
        this.loadData = loadData;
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
