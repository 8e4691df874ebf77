package com.draledor.adf.grid.view2.common.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Represents a region a view group reads: its main region, or a region joined to it by the join
 * condition
 *
 */
public final class ViewRefRawRegion implements DataSerializable {

    private static final long serialVersionUID = -6391837140862250417L;
    /**
     * view path
     */
    private String viewPath;
    /**
     * group code
     */
    private String groupCode;
    /**
     * path of the referenced region
     */
    private String rawPath;
    /**
     * flag for the main region of the group
     */
    private boolean main = false;
    /**
     * join condition of a region that is not main
     */
    private String joinCondition;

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

    public String getRawPath() {
        return rawPath;
    }

    public void setRawPath(String rawPath) {
        this.rawPath = rawPath;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public String getJoinCondition() {
        return joinCondition;
    }

    public void setJoinCondition(String joinCondition) {
        this.joinCondition = joinCondition;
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
