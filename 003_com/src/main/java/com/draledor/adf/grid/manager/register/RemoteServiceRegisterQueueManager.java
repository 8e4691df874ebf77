/*
 * Queue manager for remote-service registration. Each offered service name becomes an entry for
 * the grid name read from configuration, and processing passes it to
 * RemoteServiceRegisterProcessor. The scheduled task re-registers every service in the hot-deploy
 * registry for that grid and ignores the result.
 */
package com.draledor.adf.grid.manager.register;

import com.draledor.adf.grid.manager.RegisterQueueManager;
import com.draledor.adf.grid.master.domain.ActiveStatus;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

public class RemoteServiceRegisterQueueManager extends AbstractRegisterQueueManager implements
		RegisterQueueManager {
	/**
	 * Read from configuration when each manager instance is created.
	 */
	String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);

	@Override
	public void offerAndSubmit(String serviceName) {
		LogUtil.getCoreLog().debug("service queue offer grid:{},serviceName:{}",gridId, serviceName);
		RemoteServiceEnty entry = new RemoteServiceEnty(gridId,serviceName);
		super.offerAndSubmit(entry);
	}

	@Override
	public void offerAndSubmit(String objectName, ActiveStatus status) {
		// The status is ignored, so every call is a plain registration.
		offerAndSubmit(objectName);
	}

	@Override
	boolean queueEntryProcess(RegisterEntry entry) {
		RemoteServiceRegisterProcessor processor = RemoteServiceRegisterProcessor.getInstance();
		RemoteServiceEnty rse = (RemoteServiceEnty)entry;
		// A null or empty service name makes the processor register the grid instead of a service.
		return processor.process(rse.serviceName, rse.gridId);
	}

	@Override
	void scheduleTaskProcess() {
		RemoteServiceRegisterProcessor processor = RemoteServiceRegisterProcessor.getInstance();
		LogUtil.getCoreLog().debug("ScheduleTaskWork start to work path :grid id= {}", gridId);
		processor.processScheduleTask(gridId);
	}

	class RemoteServiceEnty extends RegisterEntry{
		protected String gridId;
		protected String serviceName;
		
		public RemoteServiceEnty(String gridId,String serviceName){
			this.gridId = gridId;
			this.serviceName = serviceName;
		}
	}
}
