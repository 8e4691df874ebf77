package com.draledor.adf.client.api.remote;

/**
 * One entry of a path: its key, value and the region path.
 */
public interface RawData {

	Object getKey();

	RawDataValue getValue();

	String getPath();
}
