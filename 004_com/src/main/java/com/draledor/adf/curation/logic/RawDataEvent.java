package com.draledor.adf.curation.logic;

import com.draledor.adf.client.api.remote.RawDataValue;

/**
 * One row handed to an IEventProcessor: its key and its value.
 */
public interface RawDataEvent {

	String getKey();

	RawDataValue getValue();
}
