/*
 * Connects this grid to the master grid. First, gridOnline asks the master whether this grid's
 * name and locators agree with any grid the master already holds, using a connection found in the
 * hybrid cache manager. Only after that check passes does it register the grid through the
 * business service on the master pool. setGridStatus sends a status to the master: a non-master
 * grid calls the service remotely, while the master itself uses a local lookup. The single shared
 * instance has no other fields, so each call asks IBiz for its service again.
 */
package com.draledor.adf.grid.manager;

import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.ExceptionTypes;
import com.draledor.adf.grid.connect.GridConnection;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.connect.domain.GridStatus;
import com.draledor.adf.grid.master.IHostBizRemoteService;
import com.draledor.adf.grid.master.IHostGridRemoteService;
import com.draledor.adf.grid.master.function.HostBizRemoteService;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.hybrid.ADFHybridCacheManager;
import com.draledor.adf.grid.utils.LogUtil;

/**
 * Registers the current grid with the master through its remote services and
 * reports the grid status to the master.
 */

public class FederalServerManager {
	private final static FederalServerManager INST = new FederalServerManager();

	public  static final FederalServerManager getInstance() {
		return INST;
	}

	/***
	 * Validates the grid on the master and registers it there.
	 * 
	 * @param info
	 * @return true if the grid was registered, false on any failure
	 * 
	 */
	public boolean gridOnline(GridInfo info) {
		// Every exception is logged and turned into false, so callers see a boolean rather than an
		// exception. This covers the ADFException from validation and the NullPointerException
		// raised when no master connection is found.
		try {
			// Validation runs first, so a grid whose name clashes is never passed to
			// biz.gridOnline.
			validateGridId(info);

			IHostBizRemoteService biz = this.getHostBizRemoteService();

			biz.gridOnline(info);

			LogUtil.getCoreLog().info("Register grid:{} ", info);

			return true;
		} catch (Exception e) {

			LogUtil.getCoreLog().warn("Exception occurs when grid online execute:" + info, e);

			return false;
		}
	}

	private void validateGridId(GridInfo gi) {

		IHostGridRemoteService srv = this.getRemoteService();

		LogUtil.getCoreLog().debug("Start to check grid info unique on master .");

		boolean validResult = srv.validateGridId(gi.getGridName(), gi.getLocators());

		// A false result means the master knows a grid with this name but different locators;
		// throwing here aborts gridOnline.
		if (!validResult) {
			String msg = "Locator conflict.Exist a grid with name:" + gi.getGridName() + " but different locators. ";

			LogUtil.getCoreLog().error(msg);

			throw new ADFException(ExceptionTypes.invalideGridName, msg);
		}
	}

	private IHostBizRemoteService getHostBizRemoteService() {
		IRemoteService<IHostBizRemoteService> srv = IBiz.remote(IHostBizRemoteService.class);

		// The business service is bound to the master pool held by GridManager, while validation
		// uses the pool of the hybrid cache's master connection.
		IHostBizRemoteService biz = srv.onServer(GridManager.getInstance().getMasterPool());
		return biz;
	}

	private IHostGridRemoteService getRemoteService() {
		IRemoteService<IHostGridRemoteService> srv = IBiz.remote(IHostGridRemoteService.class);

		GridConnection conn = ADFHybridCacheManager.getInstance().findMaserConnection();

		if (conn != null) {
			LogUtil.getCoreLog().debug("Remote service grid info is {}", conn.fetchGridInfo());

			return srv.onServer(conn.getPool());
		}
		// With no master connection the caller receives null.
		return null;
	}

	/***
	 * set the grid status on the master, remotely or locally when running
	 * on the master itself
	 * 
	 * @param gridName
	 * @param status
	 */
	public void setGridStatus(String gridName, GridStatus status) {
		LogUtil.getCoreLog().debug("Start to call remote service to set grid:{} status to {}.", gridName, status);

		HostBizRemoteService srv = null;
		// Off the master, the status goes through a remote proxy on the master pool; on the
		// master, the local service is looked up instead. Unlike gridOnline, exceptions here
		// propagate to the caller.
		if (!ADFRuntime.getRuntime().isMaster()) {
			IRemoteService<HostBizRemoteService> rmc = IBiz.remote(HostBizRemoteService.class);
			srv = rmc.onServer(GridManager.getInstance().getMasterPool());
		} else {
			srv = IBiz.lookup(HostBizRemoteService.class);
		}

		srv.setGridStatus(gridName, status);

	}
}
