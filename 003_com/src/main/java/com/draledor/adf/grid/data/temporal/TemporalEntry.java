package com.draledor.adf.grid.data.temporal;

/**
 * A temporal record as held in a TemporalProcessor: its region key and its value.
 */
public class TemporalEntry {

	private final TemporalRKey rkey;
	private final TemporalValue value;

	public TemporalEntry(TemporalRKey rkey, TemporalValue value) {
		this.rkey = rkey;
		this.value = value;
	}

	public TemporalRKey getRKey() {
		return rkey;
	}

	public TemporalValue getValue() {
		return value;
	}
}
