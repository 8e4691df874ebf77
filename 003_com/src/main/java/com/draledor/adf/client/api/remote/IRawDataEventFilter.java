package com.draledor.adf.client.api.remote;

/**
 * User code called for each event of its path's async queue; false marks the event as failed.
 */
public interface IRawDataEventFilter {

	boolean afterCreate(RawData data);

	boolean afterUpdate(RawData oldData, RawData newData);

	boolean afterDelete(RawData oldData);
}
