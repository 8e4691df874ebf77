package com.draledor.adf.grid.etl.cdc;

/**
 * What the CDC service reads of each filter it is called with: the record's key in the path and
 * its new value as JSON text. FilterObject is the filter the callers send.
 */
public interface CdcFilterObject {

	String getKey();

	String getValue();
}
