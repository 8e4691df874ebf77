/*
 * Describes one column-level rule: which role may perform which operation on a named column of a
 * region in a grid, plus optional masking settings. Instances are plain beans filled through
 * setters. Both directions of GemFire serialization are handed to DataSerializerExt.
 */
package com.draledor.adf.grid.security.data;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DataColumnPermission implements DataSerializable {

    /**
     * DataSerializable extends java.io.Serializable, so this id keeps Java-serialized forms
     * compatible when fields change.
     */
    private static final long serialVersionUID = 650572251413839733L;

    private String role;
    private String gridId;
    private String regionPath;
    /**
     * A new rule is ALLOW unless a setter or deserialization replaces it.
     */
    private AuthKeyConstants.GridPermission permission = AuthKeyConstants.GridPermission.ALLOW;
    private String columnName;
    private AuthKeyConstants.Operations operation;
    private String columnMaskId;
    /**
     * Set from the clock when the object is built, not when it is stored.
     */
    private Long createTime = System.currentTimeMillis();

    private String maskName;
    private String maskType;
    /**
     * The mask lengths are kept as strings, and nothing here checks that they hold numbers.
     */
    private String maskLength;
    private String starLength;

    public String getRole() {
        return role;
    }

    public String getMaskName() {
		return maskName;
	}

	public void setMaskName(String maskName) {
		this.maskName = maskName;
	}

	public void setRole(String role) {
        this.role = role;
    }

    public String getGridId() {
        return gridId;
    }

    public void setGridId(String gridId) {
        this.gridId = gridId;
    }

    public String getRegionPath() {
        return regionPath;
    }

    public void setRegionPath(String regionPath) {
        this.regionPath = regionPath;
    }

    public AuthKeyConstants.GridPermission getPermission() {
        return permission;
    }

    public void setPermission(AuthKeyConstants.GridPermission permission) {
        this.permission = permission;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public AuthKeyConstants.Operations getOperation() {
        return operation;
    }

    public void setOperation(AuthKeyConstants.Operations operation) {
        this.operation = operation;
    }

    public String getColumnMaskId() {
        return columnMaskId;
    }

    public void setColumnMaskId(String columnMaskId) {
        this.columnMaskId = columnMaskId;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getMaskType() {
		return maskType;
	}

	public void setMaskType(String maskType) {
		this.maskType = maskType;
	}

	public String getMaskLength() {
		return maskLength;
	}

	public void setMaskLength(String maskLength) {
		this.maskLength = maskLength;
	}

	public String getStarLength() {
		return starLength;
	}

	public void setStarLength(String starLength) {
		this.starLength = starLength;
	}

	/**
	 * Both directions pass the runtime class to DataSerializerExt, so writing and reading resolve
	 * against the same class, and a subclass instance is handled as its own class.
	 */
	@Override
    public void toData(final DataOutput out) throws IOException {
        DataSerializerExt.toData(this.getClass(), this, out);
    }

    @Override
    public void fromData(final DataInput in) throws IOException, ClassNotFoundException {
        DataSerializerExt.fromData(this.getClass(), this, in);
    }

}
