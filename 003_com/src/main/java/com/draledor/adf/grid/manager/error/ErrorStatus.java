/*
 * Error record states; AQErrorManager writes the name of logged into each history entry.
 */
package com.draledor.adf.grid.manager.error;

public enum ErrorStatus {

	logged, processed
}
