/*
 * Contract for building view records from a main region, either in full or one record at a time.
 */
package com.draledor.adf.grid.view.builder;

import com.draledor.adf.client.api.remote.RawData;

import java.util.Map;

public interface IViewBuilder {
	public String fullCreate();
	public Map processOne(RawData value, Map mapping);
}
