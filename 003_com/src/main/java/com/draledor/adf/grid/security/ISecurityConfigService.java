package com.draledor.adf.grid.security;

import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;

import java.util.Set;

/**
 * Client API of SecurityConfigServiceImpl, the grid's security configuration service.
 */
@RemoteServiceApi("com.draledor.adf.grid.security.ISecurityConfigService")
public interface ISecurityConfigService {

	/**
	 * The column names of the current version of the region path's data.
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	Set<String> getVersionColumns(@Path String path);
}
