/*
 * Per-grid dispatcher that owns its own scheduler. dispatch records the latest status, resets the
 * offline count for locatorReady or clusterReady, and the first call starts a probe task that runs
 * every 30 seconds. Each probe tries a TCP connect to every locator. If none answers, the grid is
 * marked offline through GridService and locally, under the instance lock, but only if dispatch
 * has not changed the status since the probe began. unDispatch shuts the scheduler down.
 */
package com.draledor.adf.grid.master.listenter.dispatch;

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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GridInfoQueueDispatcher{
	private List<IPAddress> gridLocators;
	private String gridId;
	private final int offlineMaxTimes = 3;
	/**
	 * volatile so the scheduler thread sees statuses written by dispatch without holding the lock.
	 */
	private volatile GridStatus status;
	private AtomicInteger offlineTimes = new AtomicInteger(0);
	/**
	 * Each instance has its own pool; once unDispatch shuts it down, scheduleStarted stays true,
	 * so a later dispatch schedules nothing.
	 */
	ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(10);
	private AtomicBoolean scheduleStarted = new AtomicBoolean(
            false);
	
	public GridInfoQueueDispatcher(String gridId, String locators){
		this.gridId = gridId;		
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
	}
	
	
	/**
	 * Synchronized so that a status change cannot interleave with the probe's final offline write.
	 */
	public synchronized void dispatch(GridStatus status){
		this.status = status;
		// An offline or any other status keeps the current count.
		if(status==GridStatus.locatorReady || status == GridStatus.clusterReady){
			offlineTimes.set(0);
		}
		start();
	}
	
	/**
	 * shutdown lets a running probe finish and stops the periodic task from running again.
	 */
	public synchronized void unDispatch(){
		if(this.scheduleStarted.get()){
			scheduledExecutorService.shutdown();
		}
	}
	
	/**
	 * Called only from the synchronized dispatch, so two callers cannot both schedule the task.
	 */
	private void start() {
        if(!this.scheduleStarted.get()){
        	scheduledExecutorService.scheduleAtFixedRate(new OffLineRunable(), 0, 30, TimeUnit.SECONDS);
        	this.scheduleStarted.set(true);
        }
    }
	
	class OffLineRunable implements Runnable{

		@Override
		public void run() {
			LogUtil.getCoreLog().trace("OffLineRunable start to update grid status: grid id= {}", gridId );
			if(gridLocators == null){
				return;
			}
			// The status is read once before the slow network checks, and this snapshot is
			// compared again under the lock.
			GridStatus probedStatus = status;
			if(GridStatus.offline == probedStatus){
				return;
			}
			// After more than three offline marks (offlineMaxTimes), probes stop entirely.
			if(offlineTimes.get() > offlineMaxTimes){
				return;
			}
			
			for(IPAddress locatorAddress : gridLocators){ 
				if(reachable(locatorAddress)){ 
					return; 
				} 
			}
				
			LogUtil.getCoreLog().debug("OffLineRunable start to update grid status --> offline grid id= {}", gridId );
			
			synchronized(GridInfoQueueDispatcher.this){
				// Example: a probe starts with clusterReady, dispatch(locatorReady) arrives while
				// it waits on connects, so the probe's result is discarded instead of overwriting
				// the newer status.
				if(status != probedStatus){
					return;
				}
				offlineTimes.incrementAndGet();
				GridService service = ADFContext.getBean(GridService.class);
				if(service != null){
					service.setGridStatus(gridId, GridStatus.offline);
				}
				// Setting offline locally makes later runs return early until dispatch sets
				// another status.
				status = GridStatus.offline;
				LogUtil.getCoreLog().info("Set grid status of grid:{} to {}", gridId, status);
			}
		}
		
	}

	private boolean reachable(IPAddress locatorAddress) {
		LogUtil.getCoreLog().trace("check ip address reachable {}", locatorAddress);
		// As in GridInfoDispatcher, connect has no timeout argument, and the socket is closed on
		// both paths.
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
