package com.draledor.adf.springxd.commonDataExport.domain;

/**
 * 
 * Stream transfer signal
 */

public interface StreamConstant {
	/**
	 * Define transfer protocol head signal, 0X30
	 */
	byte TYPE_CHUNK = 48;
	/**
	 * Define transfer protocol data signals , and data combination use
	 */
	byte DATA_CHUNK = 49;
	/**
	 * Define transfer protocol data signals , and exception information combination use
	 */
	byte ERROR_CHUNK = 50;
	/**
	 * Define transfer protocol data signals , and column combination use
	 */
	byte COLUMN_CHUNK = 51;
	/**
	 * Define transfer protocol to transmit SIZE
	 */
	byte SIZE_CHUNK = 52;

	/**
	 * Define transfer protocol data, serialized data signals
	 */
	byte SER_DATA = 65;
	/**
	 * Define transfer protocol data, de-serialization data signals
	 */
	byte UNSER_DATA = 66;
	/**
	 * Define transfer protocol data, byte array data signal
	 */
	byte BYTEARR_DATA = 67;
	/**
	 * Define transfer protocol data, byte array array data signal
	 */
	byte BYTEARR_ARR_DATA = 68;
	/**
	 * Define transfer protocol data, foreign key of byte array data signal
	 */
	byte BYTEARR_FK = 69;
	/**
	 * Define transfer protocol data, byte array other data signals
	 */
	byte BYTEARR_OTHER = 70;
	/**
	 * Defines the data packet to be superposed by page signal
	 */
	byte BYTEARR_BUCKETID = 71;
}
