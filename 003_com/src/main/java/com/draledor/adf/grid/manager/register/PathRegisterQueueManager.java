/*
 * Queues region-path registrations for the configured grid. Only normal region paths are accepted,
 * each tagged with the operation name. Both processing and the periodic full sync are delegated to
 * PathRegisterProcessor. Both schedules stay enabled through the inherited defaults.
 */
package com.draledor.adf.grid.manager.register;

import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.manager.RegisterQueueManager;
import com.draledor.adf.grid.master.domain.ActiveStatus;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

public class PathRegisterQueueManager extends AbstractRegisterQueueManager implements RegisterQueueManager {
	private String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);

	@Override
	public void offerAndSubmit(String fullpath) {
		// A path without a status is treated as ACTIVE.
		offerAndSubmit(fullpath, ActiveStatus.ACTIVE);
	}

	@Override
	public void offerAndSubmit(String fullPath, ActiveStatus status) {
		// Paths that fail the check are dropped silently and never queued.
		if (RegionHelper.isNormalRegion(fullPath)) {// 过滤一下，只接收合法的fullpath.
            LogUtil.getCoreLog().debug("path queue offering {}", fullPath);
			PathRegisterQueueManager.PathEnty enty =new PathRegisterQueueManager.PathEnty(gridId, fullPath);
			// Stored as the enum name so the processor can rebuild it with valueOf.
			enty.setOperation(status.name());
			offerAndSubmit(enty);
		}
	}

	@Override
	void scheduleTaskProcess() {
		PathRegisterProcessor processor = PathRegisterProcessor.getInstance();
		LogUtil.getCoreLog().debug("ScheduleTaskWork start to work path :grid id= {}", gridId);
	    processor.processScheduleTask(gridId);
	}


	@Override
	boolean queueEntryProcess(RegisterEntry entry) {
        PathRegisterProcessor processor = PathRegisterProcessor.getInstance();
		return processor.process((PathEnty) entry);
	}

	/**
	 * Inner class, so each entry holds its enclosing manager. The grid id is fixed when the entry
	 * is created.
	 */
	public class PathEnty extends RegisterEntry {
		protected String gridId;
		protected String fullPath;

		public PathEnty(String gridId, String fullPath) {
			this.gridId = gridId;
			this.fullPath = fullPath;
		}
	}

}
