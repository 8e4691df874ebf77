/*
 * Grants the _M_REGISTER_ role ALLOW permission on the HostBizRemoteService remote service, but
 * only on a member configured as the master grid.
 */
package com.draledor.adf.grid.master.security;

import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.security.manager.SecurityLocalService;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

public class MasterSecurityConfigInitial {

	public static void init() {
		boolean asMaster = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.AS_MASTER_GRID);
		// On any other member permissions are left untouched, so init does nothing there and can
		// be called on every member.
		if (asMaster) {
			LogUtil.getCoreLog().debug("As master grid, init master security config.");
			SecurityLocalService localService = SecurityLocalService.getInstance();
			LogUtil.getCoreLog().debug("As master grid, assign remoteService:{} to role:{}",
					"HostBizRemoteService", "_M_REGISTER_");

			localService.saveRoleRemoteServicePermission("HostBizRemoteService", "_M_REGISTER_",
					AuthKeyConstants.GridPermission.ALLOW, false);

			LogUtil.getCoreLog().debug("As master grid, assign remoteService:{} to role:{} Successful.",
					"HostBizRemoteService", "_M_REGISTER_");

		}
	}
}
