/*
 * Callback that a MemQueueDispatcher worker invokes once per dequeued item.
 */
package com.draledor.adf.grid.support.listener;

public interface MemQueueListener<E> {
	public void process(E item);
}
