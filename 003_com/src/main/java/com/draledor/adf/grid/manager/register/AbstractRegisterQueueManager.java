/*
 * Tries each registration entry once on the caller's thread and, if that fails, parks it in a
 * bounded in-memory queue. A single scheduler thread drains that queue every two seconds, taking
 * one entry per tick and re-offering failed entries until their try counter reaches the entry's
 * limit. The same thread can also run a subclass-defined periodic task at a configured rate in
 * hours. Subclasses supply queueEntryProcess and scheduleTaskProcess and may switch either
 * schedule off. No background work happens until startSchedule or startQueueSchedule is called.
 */
package com.draledor.adf.grid.manager.register;

import com.draledor.adf.grid.manager.RegisterQueueManager;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractRegisterQueueManager implements RegisterQueueManager {
	/**
	 * Capacity comes from configuration in the constructor. offer returns false on a full queue
	 * and every caller here ignores that result, so an entry arriving at a full queue is not kept.
	 */
	private LinkedBlockingQueue<RegisterEntry> queue;

    protected Integer submitScheduleRate = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.SECURITY_SYNC_RATE_HOURS);

	/**
	 * A single thread runs both schedules, so a slow scheduleTaskProcess delays queue draining and
	 * the reverse.
	 */
	private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		private AtomicInteger taskId = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			// registerClassName is set in startQueueSchedule just before its task is scheduled, so
			// the subclass name only appears here if the thread is created after that assignment.
			t.setName(registerClassName + "-" + taskId.incrementAndGet());
			return t;
		}
	});

	private AtomicBoolean scheduleStarted = new AtomicBoolean(false);
	private AtomicBoolean scheduleQueueStarted = new AtomicBoolean(false);

	public AbstractRegisterQueueManager() {
		int size = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.ASYNC_BQUEUE_SIZE);
		queue = new LinkedBlockingQueue<>(size);
	}

	@Override
	public void startSchedule() {
		// The flag turns repeat calls into no-ops. The first run comes one full period after the
		// call: with a rate of 6, it runs at 6 hours, then every 6 hours.
		if (!scheduleStarted.get() && scheduleTaskEnabled()) {
			// 每隔一定时间的调度任务
			scheduledExecutorService.scheduleAtFixedRate(new ScheduleTaskWork(), submitScheduleRate, submitScheduleRate, TimeUnit.HOURS);
			scheduleStarted.set(true);
		}
	}
    private String registerClassName = null;

	@Override
	public void startQueueSchedule() {
		if (!scheduleQueueStarted.get() && scheduleQueueEnabled()) {
			// Initial delay 0 means the first drain tick runs as soon as the executor thread is
			// free.
			registerClassName = this.getClass().getSimpleName();
			// 立即开始调度，每个间隔2秒
			scheduledExecutorService.scheduleAtFixedRate(new QueueWorker(), 0L, 2L, TimeUnit.SECONDS);
			LogUtil.getCoreLog().info("StartQueueSchedule task at every 2 seconds for {}", this.getClass().getSimpleName());
			scheduleQueueStarted.set(true);
		}
	}

	class ScheduleTaskWork implements Runnable {
		@Override
		public void run() {
			scheduleTaskProcess();
		}
	}

	protected boolean scheduleQueueEnabled() {
		return true;
	};

	protected boolean scheduleTaskEnabled() {
		return true;
	}

	;

	abstract void scheduleTaskProcess();

	abstract boolean queueEntryProcess(RegisterEntry entry);

	/**
	 * Each run handles at most one entry, and poll does not block, so an empty queue makes a tick
	 * do nothing. Throughput is therefore capped at one entry per two seconds.
	 */
	class QueueWorker extends Thread {
		public QueueWorker() {
			setDaemon(true);
		}

		@Override
		public void run() {
			RegisterEntry entry = queue.poll();
			if (entry != null) {
                LogUtil.getCoreLog().debug("Thread pool entry from queue, entry.class: {}, entry:{}, class={}",
                        entry.getClass(), entry, this.getClass());
					boolean processed;
					try {
						processed = queueEntryProcess(entry);
					} catch (RuntimeException e) {
						LogUtil.getCoreLog().error("queue entry process error, entry:{}", entry, e);
						processed = false;
					}
					if (!processed) {
						// The old count is compared before the increment. With maxTryTimes 3, the
						// entry is re-queued at the tail after failures seen with counts 0, 1 and
						// 2, and dropped after the next failure.
						if (entry.tryTimes.getAndIncrement() < entry.maxTryTimes) {// be max try limited.
							queue.offer(entry);
						}
						LogUtil.getCoreLog().debug("path register fail: registerEntry:{}, At the {} times.", entry, entry.tryTimes.get());
					}
			}
		}
	}

	@Override
	public void offerAndSubmit(RegisterEntry entry) {
			// The first attempt runs synchronously, and exceptions from queueEntryProcess reach
			// the caller without being queued.
			boolean processed = queueEntryProcess(entry);
				LogUtil.getCoreLog().debug("service process at first time. entry:{}, success:{}", entry, processed);
			if (!processed) {
				LogUtil.getCoreLog().debug("service queue offered. entry:{}", entry);
				offerQueue(entry);
			}
	}

	protected void offerQueue(RegisterEntry entry) {
		queue.offer(entry);
	}

}
