package com.draledor.adf.grid.view2.common.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Represents where a view column of a group comes from: a column of a referenced region, with a
 * default value
 *
 */
public final class ViewRefRawColumn implements DataSerializable {

    private static final long serialVersionUID = 8473925106283361497L;
    /**
     * view path
     */
    private String viewPath;
    /**
     * group code
     */
    private String groupCode;
    /**
     * view column name
     */
    private String column;
    /**
     * path of the referenced region
     */
    private String rawPath;
    /**
     * column of the referenced region
     */
    private String rawColumn;
    /**
     * default value of the view column
     */
    private String defaultVal;

    public String getViewPath() {
        return viewPath;
    }

    public void setViewPath(String viewPath) {
        this.viewPath = viewPath;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getRawPath() {
        return rawPath;
    }

    public void setRawPath(String rawPath) {
        this.rawPath = rawPath;
    }

    public String getRawColumn() {
        return rawColumn;
    }

    public void setRawColumn(String rawColumn) {
        this.rawColumn = rawColumn;
    }

    public String getDefaultVal() {
        return defaultVal;
    }

    public void setDefaultVal(String defaultVal) {
        this.defaultVal = defaultVal;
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
