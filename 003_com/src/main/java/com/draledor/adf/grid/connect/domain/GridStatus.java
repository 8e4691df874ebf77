package com.draledor.adf.grid.connect.domain;

/**
 * State of a grid as the master grid records it: offline, only its locators up, or data servers up.
 */
public enum GridStatus {
	offline, locatorReady, clusterReady
}
