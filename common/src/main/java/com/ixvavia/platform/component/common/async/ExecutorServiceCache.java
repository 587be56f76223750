/*
 * Provides one shared, on-demand thread pool for asynchronous calls, whose threads are created as
 * needed and named async-method-1, async-method-2 and so on.
 */
package com.ixvavia.platform.component.common.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步调用共用的线程池
 */
public class ExecutorServiceCache {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "async-method-" + count.incrementAndGet());
			// Daemon threads do not keep the JVM alive, so pooled threads never block process
			// exit.
			thread.setDaemon(true);
			return thread;
		}
	});

	public static ExecutorService getExecutorService() {
		return EXECUTOR;
	}
}
