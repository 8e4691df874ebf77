package com.draledor.adf.grid.indexer;

/**
 * How a field is put into a Lucene document (see AdfFieldHelper.addField). NONE leaves the field
 * out of the document.
 */
public enum AdfFieldType {
	/** whole value as one lower-cased term, with sort doc values */
	TEXT_STRINGS,
	/** tokenized full text (the _text_ field) */
	TEXT_GENERAL,
	STRING,
	BOOLEAN,
	INTEGER,
	FLOAT,
	DOUBLE,
	LONG,
	/** valid-time and written-time ranges (the _temporal_ field) */
	TEMPORAL,
	/** latitude and longitude point (the _location_ field) */
	LOCATION,
	NONE;
}
