package com.draledor.adf.curation.actors.remote;

import com.draledor.adf.client.api.remote.RawDataHelper;
import com.draledor.adf.client.api.remote.RawDataTemplate;

/**
 * RawDataHelper over the regions of the running curation's cache (the session's cache, or the
 * global cache for globally cached relations) instead of the grid's regions.
 */
public class CurationRawDataHelper extends RawDataHelper {

	private static final CurationRawDataHelper INST = new CurationRawDataHelper();

	public static CurationRawDataHelper getInstance() {
		return INST;
	}

	/**
	 * Fails when the path is not held by the curation cache.
	 */
	@Override
	public RawDataTemplate createTemplate(String fullPath) {
		return new CurationRawDataTemplateImpl().create(fullPath);
	}
}
