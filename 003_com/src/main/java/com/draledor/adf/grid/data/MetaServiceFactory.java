package com.draledor.adf.grid.data;

/**
 * The meta service keeps no state of its own, so one instance serves every caller.
 */
public class MetaServiceFactory {

	private static final MetaService INST = new MetaService();

	public static final MetaService createMetaService() {
		return INST;
	}
}
