/*
 * Holds the listeners registered in this JVM in one shared list. The copy-on-write list lets
 * registrations happen while others iterate, without locking.
 */
package com.draledor.adf.grid.client.api.impl;

import com.draledor.adf.client.api.async.ADFAsyncListener;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ADFAsyncListener beans of this member.
 */
public class AsyncListenerManager {

	private static final List<ADFAsyncListener> listeners = new CopyOnWriteArrayList<ADFAsyncListener>();

	public static void register(ADFAsyncListener listener) {
		// No duplicate check: registering the same listener twice adds it twice.
		listeners.add(listener);
		LogUtil.getCoreLog().info("Registered async listener {}", listener.getClass().getName());
	}
}
