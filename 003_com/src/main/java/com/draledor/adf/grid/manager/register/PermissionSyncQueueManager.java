/*
 * Queues permission synchronization requests for a grid and runs them through
 * PermissionSyncProcessor. offerAndSubmit builds or takes a PermissionNodeEntry and drops it if an
 * equal entry is already in uniquePermissionEntrys. A full-sync entry is tried directly, and an
 * entry goes to the inherited queue only when that attempt fails or is not made. When the interval
 * is positive, a separate single-thread scheduler, started with the queue schedule, clears the set
 * every interval, so a repeat within one interval is dropped. The inherited schedule calls
 * scheduleTaskProcess, which runs a full sync for the configured grid name.
 */
package com.draledor.adf.grid.manager.register;

import com.google.common.collect.Sets;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.manager.RegisterQueueManager;
import com.draledor.adf.grid.master.domain.ActiveStatus;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 权限同步队列管理器.
 *
 *
 */
public class PermissionSyncQueueManager extends AbstractRegisterQueueManager implements RegisterQueueManager {

	/**
	 * Read once at class load and used as milliseconds by the clearing scheduler; zero or a
	 * negative value turns off both the duplicate filter and the clearing task.
	 */
	private static final int timeInterval = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.SECURITY_SYNC_SINGLE_INTERVAL);
	/**
	 * Holds entries accepted since the last clearing; membership uses PermissionNodeEntry equals
	 * and hashCode, so entries with the same grid id, object name and type count as one.
	 */
	private final Set<PermissionNodeEntry> uniquePermissionEntrys =  Sets.newConcurrentHashSet();
	
	/**
	 * Its own thread, separate from the inherited queue scheduling, used only to empty
	 * uniquePermissionEntrys.
	 */
	private ScheduledExecutorService additionalScheduledExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory(){
		private AtomicInteger taskId = new AtomicInteger();
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("PermissionSyncAdditionalTask-" + taskId.incrementAndGet());
			return t;
		}
	});
	/**
	 * Stops a repeated startQueueSchedule call from scheduling the clearing task a second time.
	 */
	private AtomicBoolean additionalScheduleStarted = new AtomicBoolean(false);
	
	
	@Override
	public void offerAndSubmit(String gridId) {
		this.offerAndSubmit(gridId, null);
	}
	

	@Override
	public void offerAndSubmit(String gridId,ActiveStatus status) {
		LogUtil.getCoreLog().debug("queue offer grid:{} ", gridId);
		// Null object name and type make this a full permission sync for gridId; status plays no
		// part.
		PermissionNodeEntry entry = new PermissionNodeEntry(gridId,null,null);
		offerAndSubmit(entry);
	}


	@Override
	public void offerAndSubmit(RegisterEntry entry) {
		boolean processed = false;
		PermissionNodeEntry perNodeEntry = (PermissionNodeEntry)entry;
		//随后加入单位时间唯一队列.
		if (timeInterval > 0) {
			if(uniquePermissionEntrys.contains(perNodeEntry)) {
				LogUtil.getCoreLog().debug("attempt put into queue break because of uniqueEntrySets has exists. objectName={}",perNodeEntry.objectName);
				return;
			}
		}
		LogUtil.getCoreLog().debug("attempt put into queue successfully. objectName={}",perNodeEntry.objectName);


		if (timeInterval > 0) {
			uniquePermissionEntrys.add(perNodeEntry);
		}
		
		//全量同步时先直接处理一次
		if (perNodeEntry.objType==null) {
				processed = queueEntryProcess(entry);
				LogUtil.getCoreLog().debug("service processGridPermission at first time. entry:{}, success:{}",  entry,processed);
		} 

		//服务优先成功，则不进队列
		if (!processed) {
			LogUtil.getCoreLog().debug("service queue offered. entry:{}",  entry );
			super.offerQueue(entry);
		} 
	}


	@Override
	public void startQueueSchedule() {
		super.startQueueSchedule();
		// The first clear comes one interval after start, then one every interval; with 60000, for
		// example, the set is emptied once a minute.
		if (timeInterval > 0 && !additionalScheduleStarted.get() && scheduleQueueEnabled()) {
			additionalScheduledExecutor.scheduleAtFixedRate(new AdditionalScheduleTaskWork(), timeInterval, timeInterval, TimeUnit.MILLISECONDS);
			additionalScheduleStarted.set(true);
		}
	}

	class AdditionalScheduleTaskWork implements Runnable {
		@Override
		public void run() {
			//定时清空uniquePermissionEntrys中的所有对象
			LogUtil.getCoreLog().trace("uniquePermissionEntrys is clear.");
			uniquePermissionEntrys.clear();
		}
	}
	
	@Override
	void scheduleTaskProcess() {
		// Whatever entries are pending, the scheduled pass always does a full sync of the
		// configured grid, and its result is discarded.
		String gridId = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);
		PermissionNodeEntry entry = new PermissionNodeEntry(gridId,null,null);
		process(entry);
	}

	@Override
	boolean queueEntryProcess(RegisterEntry entry) {
		PermissionNodeEntry perNodeEntry = (PermissionNodeEntry)entry;
		return process(perNodeEntry);
	}

	/**
	 * Returns true once the matching processor call finishes, including object types with no case
	 * below, and false after logging any exception.
	 */
	private boolean process(PermissionNodeEntry perNodeEntry) {
		try{
			PermissionSyncProcessor processor = PermissionSyncProcessor.getInstance();
			//全量同步.
			if (perNodeEntry.objType == null) {
				processor.processGridAllPermission(perNodeEntry.gridId);
				return true;
			}
			
			switch (perNodeEntry.objType) {
				case GRID:
					processor.processGridPermission(perNodeEntry.gridId); break;
				case REGION:
					processor.processRegionPermission(perNodeEntry.gridId,perNodeEntry.objectName); break;
				case REMOTE_SERVICE:
					processor.processRemoteServicePermission(perNodeEntry.gridId,perNodeEntry.objectName); break;
				case GROUP:
					processor.processGroupPermission(perNodeEntry.gridId, perNodeEntry.objectName); break;
				default:
					break;
			}
			return true;
		} catch(ADFException e){
			LogUtil.getCoreLog().error("",e);
			return false;
		} catch(Exception e){
			LogUtil.getCoreLog().error("",e);
			return false;
		}
	}
	
	/**
	 * Identity is the triple of grid id, object name and type, which the duplicate filter relies
	 * on; a null type marks a full sync.
	 */
	public static class PermissionNodeEntry  extends RegisterEntry{
	
		//所属节点的gridId.
		protected String gridId;
		
		protected String objectName;
		
		protected GridObjectType objType;

		public PermissionNodeEntry(String gridId,String objName,GridObjectType objType){
			this.gridId = gridId;
			this.objectName = objName;
			this.objType = objType;
			this.maxTryTimes = 1; //不必重试.
		}

		/**
		 * Kept consistent with equals: a null field contributes 0, so two entries that are equal
		 * always hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((gridId == null) ? 0 : gridId.hashCode());
			result = prime * result + ((objectName == null) ? 0 : objectName.hashCode());
			result = prime * result + ((objType == null) ? 0 : objType.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PermissionNodeEntry other = (PermissionNodeEntry) obj;
			// Null-safe comparison of gridId: two nulls match, and null never matches a non-null
			// value.
			if (gridId == null && other.gridId != null ) {
				return false;
			} else if (gridId!=null && !gridId.equals(other.gridId)) {
				return false;
			}
			
			if (objectName == null ) {
				if (other.objectName != null)
					return false;
			} else if (!objectName.equals(other.objectName))
				return false;
			// Reference comparison is enough because the type is an enum used in a switch.
			if (objType != other.objType)
				return false;
			return true;
		}
		
	}
	
}
