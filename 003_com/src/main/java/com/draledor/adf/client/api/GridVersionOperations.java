package com.draledor.adf.client.api;

/**
 * Version (field definition) operations of the grid's paths; see VersionService.
 */
public interface GridVersionOperations {
}
