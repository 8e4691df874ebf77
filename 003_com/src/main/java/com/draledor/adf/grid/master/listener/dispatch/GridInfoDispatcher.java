/*
 * Holds one grid's parsed locator addresses and last known status, and probes them when
 * checkStatus is called. A probe tries a TCP connect to each locator. If none accepts, the grid is
 * recorded offline through GridService and in the local status, and offlineTimes is increased.
 * setStatus with a non-offline status resets that counter, and so does updateLocators. The class
 * schedules nothing itself; GridInfoDispatcherManager calls checkStatus from its periodic sweep.
 */
package com.draledor.adf.grid.master.listener.dispatch;

import com.draledor.adf.grid.connect.domain.GridStatus;
import com.draledor.adf.grid.connect.domain.IPAddress;
import com.draledor.adf.grid.master.service.GridService;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.RegexParse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GridInfoDispatcher {
	private List<IPAddress> gridLocators;
	private String gridId;
	/**
	 * Counts offline marks; checkStatus stops probing once it exceeds offlineMaxTimes, that is
	 * from the fourth mark on.
	 */
	private AtomicInteger offlineTimes = new AtomicInteger(0);
	private final int offlineMaxTimes = 3;
	/**
	 * Assumed live until setStatus is called, so a fresh dispatcher is probed on the next sweep.
	 */
	private GridStatus status  = GridStatus.clusterReady;
	
	public GridInfoDispatcher(String gridId, String locators){
		this.gridId = gridId;		
		// If parsing yields null, checkStatus returns at once and the grid is never probed.
		List<IPAddress> ipAddresses = RegexParse.parseAddress(locators);
        this.gridLocators = ipAddresses;
	}
	
	public void setGridId(String gridId){
		this.gridId = gridId;
	}
	
	public String getGridId(){
		return this.gridId;
	}
	
	public void updateLocators(String locators){
		List<IPAddress> ipAddresses = RegexParse.parseAddress(locators);
        this.gridLocators = ipAddresses;
        offlineTimes.set(0);
	}
	
	public void setStatus(GridStatus status){
		this.status = status;
		if(this.status != GridStatus.offline){
			offlineTimes.set(0);
		}
	}
	public List<IPAddress> getGridLocators(){
		return this.gridLocators;
	}
	
	public GridStatus getStatus(){
		return this.status;
	}
	
	public void checkStatus() { 
		LogUtil.getCoreLog().trace("Start to update check grid status: grid id= {}", this.gridId );
		if(this.gridLocators == null){
			return;
		}
		// An offline grid is not probed again until setStatus brings it back to a live status.
		if(GridStatus.offline == this.status){
			return;
		}
		if(offlineTimes.get() > offlineMaxTimes){
			return;
		}
		
		// One reachable locator is enough to keep the grid live; the state is left unchanged in
		// that case.
		for(IPAddress locatorAddress : gridLocators){ 
			if(reachable(locatorAddress)){ 
				return; 
			} 
		}
			
		LogUtil.getCoreLog().debug("Start to check grid status --> offline grid id= {}", this.gridId );
		
		// The shared record is updated through GridService when the bean exists, and the local
		// status is set either way, so later sweeps skip this grid.
		offlineTimes.incrementAndGet();
		GridService service = ADFContext.getBean(GridService.class);
		if(service != null){
			service.setGridStatus(this.gridId, GridStatus.offline);
		}
		this.status = GridStatus.offline;
		LogUtil.getCoreLog().info("Set grid status of grid:{} to {}", this.gridId, this.status);
	}

	private boolean reachable(IPAddress locatorAddress) {
		LogUtil.getCoreLog().trace("check ip address reachable {}", locatorAddress);
		// connect is given no timeout argument, so each unreachable locator can hold the sweep
		// thread for as long as the platform's connect attempt lasts.
		Socket socket = new Socket(); 
		SocketAddress address = new InetSocketAddress(locatorAddress.getHost(), locatorAddress.getPort());
		try {
			socket.connect(address);
		} catch (IOException e) {
			LogUtil.getCoreLog().trace("check ip address reachable {} {}", locatorAddress, false);
			return false;
		}finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LogUtil.getCoreLog().trace("check ip address reachable {} {}", locatorAddress, true);
		return true;
	}

}
