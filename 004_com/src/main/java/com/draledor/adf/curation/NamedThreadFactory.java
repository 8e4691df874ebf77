package com.draledor.adf.curation;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread it makes "prefix-N", N counting from 1 per factory.
 */
public class NamedThreadFactory implements ThreadFactory {
	private final String prefix;
	private final AtomicInteger tid = new AtomicInteger(0);

	public NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.setName(prefix + "-" + tid.incrementAndGet());
		return t;
	}
}
