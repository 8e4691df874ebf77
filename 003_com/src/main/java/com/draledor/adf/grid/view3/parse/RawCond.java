package com.draledor.adf.grid.view3.parse;

import com.draledor.adf.grid.view3.parse.antlr.ViewJoinCondition;

import java.util.Objects;

/**
 * A joined raw path with its join condition, the key under which the column mappings that read
 * the same rows are grouped. Equal when path and condition are; the parsed condition is kept
 * beside them and takes no part in equality.
 */
class RawCond {

	String raw;

	String cond;

	ViewJoinCondition viewJoinCondition;

	RawCond(String raw, String cond) {
		this.raw = raw;
		this.cond = cond;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RawCond)) {
			return false;
		}
		RawCond other = (RawCond) obj;
		return Objects.equals(raw, other.raw) && Objects.equals(cond, other.cond);
	}

	@Override
	public int hashCode() {
		return Objects.hash(raw, cond);
	}

	@Override
	public String toString() {
		return "RawCond [raw=" + raw + ", cond=" + cond + "]";
	}
}
