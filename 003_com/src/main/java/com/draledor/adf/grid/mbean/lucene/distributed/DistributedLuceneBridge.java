/*
 * Collects the LuceneMXBean proxies of individual members under their JMX object names and keeps
 * cluster-wide totals in a LuceneClusterStatsMonitor. Adding a proxy feeds its new federation
 * state into the monitor, and removing one feeds its old state. The getters therefore return
 * aggregated values rather than querying proxies; only createIndex calls the proxies directly.
 */
package com.draledor.adf.grid.mbean.lucene.distributed;

import com.gemstone.gemfire.management.internal.FederationComponent;
import com.draledor.adf.grid.mbean.lucene.LuceneMXBean;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.ObjectName;

public class DistributedLuceneBridge {
	
	/**
	 * ConcurrentHashMap lets proxies be added or removed while createIndex iterates. Adding under
	 * an existing object name replaces the earlier proxy rather than creating a second entry.
	 */
	private Map<ObjectName, LuceneMXBean> mapOfProxy = new ConcurrentHashMap<ObjectName, LuceneMXBean>();
	
	private LuceneClusterStatsMonitor monitor = new LuceneClusterStatsMonitor();
	
	/**
	 * Holds the proxy count as of the last add or remove.
	 */
	private volatile int setSize;
	
	public DistributedLuceneBridge(ObjectName objectName,LuceneMXBean proxy,FederationComponent newState) {
		addProxyToMap(objectName, proxy,newState);
	}
	
	public void addProxyToMap(ObjectName objectName,LuceneMXBean proxy,FederationComponent newState) {
		mapOfProxy.put(objectName, proxy);
		setSize = mapOfProxy.keySet().size();
		updateLucene(newState,null);
		
	}
	
	/**
	 * Returns true only when the last proxy has gone, and in that case it skips aggregation.
	 * Otherwise it passes the departing member's old state to the monitor and returns false. The
	 * proxy argument is not used, because removal is by name alone.
	 */
	public boolean removeProxyFromMap(ObjectName objectName,LuceneMXBean proxy,FederationComponent oldState){
		mapOfProxy.remove(objectName);
		setSize = mapOfProxy.keySet().size();
		if(setSize == 0){
			return true;
		}else{
			updateLucene(null, oldState);
		}
		return false;
		
	}
	
	
	
	public void updateLucene(FederationComponent newState,FederationComponent oldState) {
		monitor.aggregate(newState, oldState);
	}
	
	public Map<ObjectName, LuceneMXBean> getMapOfProxy() {
		return mapOfProxy;
	}
	
	/**
	 * Builds one snapshot from the monitor's current values, so an MXBean client gets every
	 * attribute in a single call.
	 */
	public LuceneAttributesData listAttributes(){ 
		final LuceneAttributesData attributesData = new LuceneAttributesData(monitor.getTotalCount(), 
				monitor.getWrites(), monitor.getWriteTime(), monitor.getReads(), 
				monitor.getReadTime(), monitor.getRemoves(), monitor.getRemoveTime(), monitor.getUpdates(), 
				monitor.getUpdateTime(), monitor.getUnhandleds(), monitor.getCommits(), 
				monitor.getCommitNumRam(), monitor.getCommitTime(), indexCountInRegion());
		return attributesData;
	}

	public long getTotalCount() {
		return monitor.getTotalCount();
	}

	public long indexCountInRegion() {
		long sum = 0;
		return sum;
	}

	public long getWrites() {
		return monitor.getWrites();
	}

	public long getWriteTime() {
		return monitor.getWriteTime();
	}

	public long getReads() {
		return monitor.getReads();
	}

	public long getReadTime() {
		return monitor.getReadTime();
	}

	public long getRemoves() {
		return monitor.getRemoves();
	}

	public long getRemoveTime() {
		return monitor.getRemoveTime();
	}

	public long getUnhandleds() {

		return monitor.getUnhandleds();
	}

	public long getCommits() {
		return monitor.getCommits();
	}

	public long getCommitTime() {

		return monitor.getCommitTime();
	}

	public  long getCommitNumRam() {

		
		return monitor.getCommitNumRam();
	}

	public long getUpdates() {
		return monitor.getUpdates();
	}

	public long getUpdateTime() {
		return monitor.getUpdateTime();
	}

	public boolean createIndex(String regionPath) {
		// succeeds only if every member proxy succeeds
		Iterator<LuceneMXBean> it = mapOfProxy.values().iterator();
		// Stops at the first proxy that returns false, leaving later proxies uncalled; with no
		// proxies it returns true.
		while (it.hasNext()) {
			if(!it.next().createIndex(regionPath))
			{
				return false;
			}
		}
		return true;
	}
}
