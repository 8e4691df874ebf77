/*
 * Keeps the master informed of this grid's readiness. monitorGridStatus stores the grid info, then
 * triggers updateStatus in two ways: from a membership listener on each member join or departure,
 * and from a single-thread scheduler at a configured interval. updateStatus derives the status
 * from the JMX member and locator counts and hands it to the synchronized setGridStatus. That
 * method keeps trying to register the grid on the master until registration succeeds, and
 * afterwards only sends status changes. The registered flag is static, and monitorGridStatus must
 * set currentGridInfo before any update runs.
 */
package com.draledor.adf.grid.manager;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.distributed.internal.MembershipListener;
import com.gemstone.gemfire.distributed.internal.membership.InternalDistributedMember;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.management.DistributedSystemMXBean;
import com.gemstone.gemfire.management.ManagementService;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.connect.domain.GridStatus;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GridStatusManager {

	/**
	 * Scheduling period in seconds, used when the configured interval is zero or negative.
	 */
	public final static int refreshInterval = 60;

	private static final GridStatusManager INST = new GridStatusManager();

	/**
	 * Set only from the result of gridOnline, so a failed registration leaves it false and the
	 * next update retries; nothing in this class resets it once it is true.
	 */
	private static AtomicBoolean masterRegistered = new AtomicBoolean(false);

	public static final GridStatusManager getInstance() {
		return INST;
	}

	private GridInfo currentGridInfo;

	public void updateStatus() {
		try {
			ManagementService service = ManagementService.getManagementService(CacheFactory.getAnyInstance());
			DistributedSystemMXBean mxBean = service.getDistributedSystemMXBean();
			if (mxBean != null) {
				int memberCount = mxBean.getMemberCount();

				int locatorCount = mxBean.getLocatorCount();

				// Any non-locator member makes the cluster ready. With 3 members and 2 locators,
				// one server remains and the result is clusterReady; with 2 members and 2 locators
				// the result is locatorReady.
				GridStatus gridStatus = (memberCount - locatorCount) > 0 ? GridStatus.clusterReady : GridStatus.locatorReady;

				setGridStatus(gridStatus);
			} else {
				LogUtil.getCoreLog().debug("Can't get distributedSystemdMXBean, please check JMX configuration is right!");
			}
		} catch (Exception e) {
			// Any failure getting the cache, the management service or the counts falls back to
			// locatorReady. A failure of that fallback is also caught and logged, because an
			// exception escaping run() would stop later scheduled runs.
			try {
				setGridStatus(GridStatus.locatorReady);
			} catch (Exception ex) {
				LogUtil.getCoreLog().info("GridStatus set failure, status {} not applied.", GridStatus.locatorReady, ex);
			}
			LogUtil.getCoreLog().info("GridStatus fetch failure, set cluster status {}.", GridStatus.locatorReady, e);
		}
	}

	/**
	 * Synchronized so the membership listener and the scheduled task cannot both register the grid
	 * at the same moment.
	 */
	private synchronized void setGridStatus(GridStatus gridStatus) {
		// if already registered with the master, then change the status

		if (masterRegistered.get()) {
			FederalServerManager.getInstance().setGridStatus(currentGridInfo.getGridName(), gridStatus);
		} else {
			// on the master, register only once the cluster is ready
			if (!ADFRuntime.getRuntime().isMaster() || GridStatus.clusterReady == gridStatus) {
				boolean registered = FederalServerManager.getInstance().gridOnline(currentGridInfo);
				// remember the result
				masterRegistered.set(registered);
			}
		}
	}

	/**
	 * <p>
	 * monitor grid status by a membership listener and a scheduled
	 * status thread
	 * </p>
	 * @param gridInfo
	 */
	public void monitorGridStatus(GridInfo gridInfo) {

		// Assigned before the listener and scheduler start, because setGridStatus reads it on
		// every call.
		this.currentGridInfo = gridInfo;

		GemFireCacheImpl.getInstance().getDistributionManager().addMembershipListener(new StatusListener());

		int statusThreadInterval = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.GRID_STATUS_THREAD_INTERVAL);

		// when status thread interval is not positive, need to set it with
		// default value 60 seconds
		if (statusThreadInterval <= 0) {
			statusThreadInterval = refreshInterval;
		}

		ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();

		// The first update runs after one second, then every statusThreadInterval seconds; for
		// example, a configured 0 gives runs at 1, 61 and 121 seconds.
		exec.scheduleAtFixedRate(INST.new StatusThread(gridInfo), 1, statusThreadInterval, TimeUnit.SECONDS);

		LogUtil.getCoreLog().info("GridStatus monitor scheduled at every {} seconds.", statusThreadInterval);
	}

	class StatusThread extends Thread {

		public StatusThread() {
		}

		public StatusThread(GridInfo gridInfo) {
			this.setDaemon(true);
			this.setName("GridStatusThread");
		}

		@Override
		public void run() {
			GridStatusManager.this.updateStatus();
		}

	}

	/**
	 * Only joins and departures refresh the status; quorum loss and suspicion are ignored.
	 */
	class StatusListener implements MembershipListener {

		@Override
		public void quorumLost(Set<InternalDistributedMember> members, List<InternalDistributedMember> remaining) {

		}

		@Override
		public void memberSuspect(InternalDistributedMember id, InternalDistributedMember whoSuspected, String reason) {

		}

		@Override
		public void memberJoined(InternalDistributedMember dm) {
			// Runs on the membership callback thread and shares setGridStatus's lock with the
			// scheduled task.
			GridStatusManager.getInstance().updateStatus();

			LogUtil.getCoreLog().info("Member:{}/{} joined, update grid status on master", dm.getId(), dm.getName());
		}

		@Override
		public void memberDeparted(InternalDistributedMember dm, boolean crashed) {
			GridStatusManager.getInstance().updateStatus();

			LogUtil.getCoreLog().info("Member:{}/{} departed, update grid status on master", dm.getId(), dm.getName());
		}

	}
}
