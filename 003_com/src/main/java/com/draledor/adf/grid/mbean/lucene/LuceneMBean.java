/*
 * Member-level JMX bean for one region's Lucene statistics. It builds a LuceneBridge when
 * constructed and forwards each LuceneMXBean method to it, so values come straight from the local
 * GemFire statistics. Extending NotificationBroadcasterSupport lets it emit JMX notifications.
 */
package com.draledor.adf.grid.mbean.lucene;

import javax.management.NotificationBroadcasterSupport;

/**
 * Because the interface name ends in MXBean, JMX exposes each getX method as a read-only attribute
 * X. It exposes createIndex and indexCountInRegion as operations.
 */
public class LuceneMBean extends NotificationBroadcasterSupport implements
		LuceneMXBean {

	private LuceneBridge bridge;

	@Override
	public boolean createIndex(String regionPath) {
		return true;
	}

	public LuceneBridge getBridge() {
		return bridge;
	}

	/**
	 * The bridge is created eagerly, so constructing this bean already needs an open cache.
	 */
	public LuceneMBean(String regionPath) {
		bridge = new LuceneBridge(regionPath);
	}

	@Override
	public long getTotalCount() {
		return bridge.getTotalCount(); 
	}

	@Override
	public long getWrites() {
		return bridge.getWrites();
	}

	@Override
	public long getWriteTime() {
		return bridge.getWriteTime();
	}

	@Override
	public long getReads() {
		return bridge.getReads();
	}

	@Override
	public long getReadTime() {
		return bridge.getReadTime();
	}

	@Override
	public long getRemoves() {
		return bridge.getRemoves();
	}

	@Override
	public long getRemoveTime() {
		return bridge.getRemoveTime();
	}

	@Override
	public long getUnhandleds() {
		return bridge.getUnhandleds();
	}

	@Override
	public long getCommits() {

		return bridge.getCommits();
	}

	@Override
	public long getCommitTime() {
		return bridge.getCommitTime();
	}

	@Override
	public long getCommitNumRam() {
		return bridge.getCommitNumRam();
	}

	@Override
	public long getUpdates() {
		return bridge.getUpdates();
	}

	@Override
	public long getUpdateTime() {
		return bridge.getUpdateTime();
	}

	@Override
	public long indexCountInRegion() {
		return bridge.indexCountInRegion();
	}

}
