package com.draledor.adf.grid.data.schema;

/**
 * Async-queue processors that can be switched on and off grid-wide through the meta region.
 */
public enum ProcessorTypes {
	PARTITIONLISTENER, VIEW
}
