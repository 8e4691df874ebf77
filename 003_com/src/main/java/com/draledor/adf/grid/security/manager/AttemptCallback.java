/*
 * Base for the callbacks passed to permission sync attempts: subclasses say whether they are
 * enabled, and processAsync queues a request to fetch an object's permission data from the master
 * grid.
 */
package com.draledor.adf.grid.security.manager;

import com.draledor.adf.grid.manager.RegisterQueueFactory;
import com.draledor.adf.grid.manager.RegisterQueueManager;
import com.draledor.adf.grid.manager.register.PermissionSyncQueueManager;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

public abstract class AttemptCallback {

	public abstract boolean enabled();

	public boolean processAsync(String objName, GridObjectType objType) {
		LogUtil.getCoreLog().debug("start to get permission data from master grid. type={}, objName={}",
				objType, objName);

		final String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);
		// The entry carries this grid's configured name together with the object's name and type.
		PermissionSyncQueueManager.PermissionNodeEntry entry = new PermissionSyncQueueManager.PermissionNodeEntry(gridId, objName, objType);

        RegisterQueueManager queueManager = RegisterQueueFactory.getQueueManger(RegisterQueueFactory.RegisterType.PERMISSION_SYNC);
        // The call returns true once the entry is offered to the permission-sync queue manager;
        // the outcome of the sync is not checked.
        queueManager.offerAndSubmit(entry);
		LogUtil.getCoreLog().debug("end to get permission data from master grid. type={}, objName={}",
				objType, objName);

		return true;
	}
}
