/*
 * A bounded in-memory queue whose worker hands each taken item to a MemQueueListener. The capacity
 * comes from ASYNC_BQUEUE_SIZE at construction. start submits one worker to a cached pool of
 * daemon threads, offer waits up to 15 seconds for space, and shutdown interrupts the workers.
 * With a single worker, items are processed in FIFO order. Calling start again adds another
 * worker, and then processing order across workers is no longer kept.
 */
package com.draledor.adf.grid.support.listener;

import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemQueueDispatcher<E> {
	private AtomicBoolean paused;
	private String fullPath;
	private LinkedBlockingQueue<E> queue;
	private ExecutorService executor;
	private MemQueueListener listener;
	
	class QueueWorker implements Runnable {
		@Override
		public void run() {
			// The loop ends only on interrupt; any other exception from the listener is logged and
			// the next item is taken.
			while(!Thread.currentThread().isInterrupted()) {
				try {
					long l0 = System.currentTimeMillis();
					E event = queue.take();
					long l1 = System.currentTimeMillis();
					// Integer seconds spent blocked in take; a 2500 ms wait logs as 2.
					LogUtil.getCoreLog().debug("Triggered on queue. Last timestamp:{}. {} seconds past. Queue size:{}"
						, l0, (l1-l0)/1000, queue.size());		
					listener.process(event);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that take cleared before leaving the loop.
					Thread.currentThread().interrupt();
					break;
				} catch (Exception e) {
					LogUtil.getCoreLog().warn("", e);
				}
			}	
		}
	}
	
    private static final ThreadGroup tgroup = new ThreadGroup("QueuedWorker-");
    private static final ThreadFactory tfacotry = new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(tgroup, r);
            // Daemon threads do not keep the JVM alive after shutdown is skipped.
            t.setDaemon(true);
            return t;
        }
    };
    
	public MemQueueDispatcher(String fullPath, MemQueueListener listener) {
		this.fullPath = fullPath;
		this.listener = listener;
		int size = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.ASYNC_BQUEUE_SIZE);
		// A capacity below 1 makes LinkedBlockingQueue throw IllegalArgumentException, so the
		// configured size must be positive.
		queue = new LinkedBlockingQueue<E>(size);
		executor = Executors.newCachedThreadPool(tfacotry);
	}
	
	public void start() {
		executor.submit(new QueueWorker());
	}
	
	public boolean offer(E event) {
		try {
			LogUtil.getCoreLog().debug("Offer to queue, {}/{}/{}", event, queue.size(), ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.ASYNC_BQUEUE_SIZE));			
			// False when the queue stays full for 15 seconds; the item is then not queued.
			return queue.offer(event, 15, TimeUnit.SECONDS);		
		} catch (InterruptedException e) {
			LogUtil.getCoreLog().error("Event:{} offered but failed insert into queue after 15 seconds.", event);
		}
		return false;
	}
	
	public void shutdown() {
		// shutdownNow interrupts a worker blocked in take, which ends its loop.
		executor.shutdownNow();
	}
	
	public String getFullPath() {
		return this.fullPath;
	}
	
	public LinkedBlockingQueue<E> getQueue() {
		return this.queue;
	}
	
	public MemQueueListener getListener() {
		return listener;
	}
	
}
