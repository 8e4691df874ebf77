/*
 * Describes a mask by its name, its type and two lengths, all kept as strings. The name alone is
 * the key, so two masks with the same name share one key. It serializes by passing its runtime
 * class to DataSerializerExt.
 */
package com.draledor.adf.grid.master.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A column mask (_HOST/COLUMN_MASK), found by its name.
 */
public class RegionColumnMask implements DataSerializable {

	private static final long serialVersionUID = 7788188234169531231L;

	private String maskName;
	private String maskType;
	/**
	 * Both lengths are stored as strings, so no numeric format or range is checked here.
	 */
	private String maskLength;
	private String starLength;

	public RegionColumnMask() {
	}

	public String getMaskName() {
		return maskName;
	}

	public void setMaskName(String maskName) {
		this.maskName = maskName;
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
	 * The mask name.
	 */
	public String genarateKey() {
		// This is null when no name has been set.
		return maskName;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		// The runtime class is passed both here and in fromData, so writing and reading take the
		// same path.
		DataSerializerExt.toData(this.getClass(), this, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		DataSerializerExt.fromData(this.getClass(), this, in);
	}
}
