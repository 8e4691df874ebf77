package com.draledor.adf.grid.data;

/**
 * Kinds of values kept in the meta region, one entry per path and kind.
 */
public enum MetaTypes {
	/** current version label of a path's field definitions */
	VERSION,
	/** latest schema history number of a path */
	VERHIST,
	/** Boolean: the path keeps temporal data */
	TEMPORAL,
	/** HashMap&lt;ProcessorTypes, Boolean&gt; under path "*" */
	AQ_PROCESSOR
}
