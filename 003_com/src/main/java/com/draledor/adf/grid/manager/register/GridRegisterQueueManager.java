/*
 * Registers this node's grid, named from configuration, with the region-grid register if it is not
 * already there. A failed attempt is handed to the base class queue for retries. The object name
 * and status passed in are ignored, and the periodic task is switched off.
 */
package com.draledor.adf.grid.manager.register;

import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.kit.ADFRegisterFactory;
import com.draledor.adf.grid.kit.IRegionGridRegister;
import com.draledor.adf.grid.manager.RegisterQueueManager;
import com.draledor.adf.grid.master.domain.ActiveStatus;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

public class GridRegisterQueueManager extends AbstractRegisterQueueManager implements RegisterQueueManager {

	/**
	 * Read once when the manager is constructed.
	 */
	private String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);

	@Override
	public void offerAndSubmit(String objectName) {
		LogUtil.getCoreLog().debug("queue offer grid:{} ", gridId);
		GridEntry entry = new GridEntry(gridId);
		offerAndSubmit(entry);
	}

	@Override
	public void offerAndSubmit(RegisterEntry entry) {
		{
			boolean processed = queueEntryProcess(entry);
			LogUtil.getCoreLog().debug("service process at first time. entry:{}", entry);
			if (!processed) {
				LogUtil.getCoreLog().debug("service queue offered. entry:{}", entry);
				super.offerQueue(entry);
			}
		}
	}

	@Override
	public void offerAndSubmit(String objectName, ActiveStatus status) {
		offerAndSubmit(objectName);
	}

	@Override
	protected boolean scheduleTaskEnabled() {
		return false;
	}

	;

	@Override
	void scheduleTaskProcess() {
	}

	;

	@Override
	boolean queueEntryProcess(RegisterEntry entry) {
		// A RegisterEntry that is not a GridEntry throws ClassCastException. In the queue worker
		// that is caught and counted as a failed try.
		GridEntry ge = (GridEntry) entry;
		return process(ge.gridId);
	}

	public class GridEntry extends RegisterEntry {
		protected String gridId;

		public GridEntry(String gridId) {
			this.gridId = gridId;
		}
	}

	/**
	 * Builds a fresh GridInfo on each try. ADFException becomes false so the entry is retried,
	 * while other exceptions propagate.
	 */
	private boolean process(String gridId) {
		IRegionGridRegister regionGridRegister = ADFRegisterFactory.getInstance().getRegister(IRegionGridRegister.class);
		try {
			GridInfo gridInfo = regionGridRegister.buildRegionGridInfo();
			gridInfo.setGridName(gridId);
			return regionGridRegister.registerRegionGridIfNotExist(gridInfo);
		} catch (ADFException e) {
			LogUtil.getCoreLog().error(gridId, e);
			return false;
		}
	}

}
