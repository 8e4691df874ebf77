package com.draledor.adf.grid.data.temporal.utils;

import com.draledor.adf.grid.data.MetaServiceFactory;

public class TemporalHelper {

	/**
	 * Whether the path keeps temporal data (its flag in the meta region).
	 */
	public static boolean isEnableTemporal(String path) {
		return MetaServiceFactory.createMetaService().temporalEnabled(path);
	}
}
