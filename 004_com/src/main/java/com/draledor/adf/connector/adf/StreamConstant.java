/*
 * Two groups of single-byte tags: one uses the characters '0' to '4', the other uses the letters
 * 'A' to 'G'.
 */
package com.draledor.adf.connector.adf;

public interface StreamConstant {
    byte TYPE_CHUNK = '0';
    byte DATA_CHUNK = '1';
    byte ERROR_CHUNK = '2';
    byte COLUMN_CHUNK = '3';
    byte SIZE_CHUNK = '4';

    byte SER_DATA = 'A';
    byte UNSER_DATA = 'B';
    byte BYTEARR_DATA = 'C';
    byte BYTEARR_ARR_DATA = 'D';
    byte BYTEARR_FK = 'E';
    byte BYTEARR_OTHER = 'F';
    byte BYTEARR_BUCKETID = 'G';
}
