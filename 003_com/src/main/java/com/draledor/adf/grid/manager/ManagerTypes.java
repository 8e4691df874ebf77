package com.draledor.adf.grid.manager;

/**
 * Kinds of hot-deployable registries kept by HotdeployHelper.
 */
public enum ManagerTypes {
	remoteService, rawDataFilter, asyncFilter
}
