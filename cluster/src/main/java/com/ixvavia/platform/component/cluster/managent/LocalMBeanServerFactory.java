/*
 * Lazily creates one MBeanServer with the default domain and returns that same instance to every
 * caller.
 */
package com.ixvavia.platform.component.cluster.managent;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;

public class LocalMBeanServerFactory {

	private static MBeanServer localMbs = null;
	private static String DEFAULT_DOMAIN_NAME = "cap";

	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock(
			true);
	private static ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

	public static MBeanServer getLocalMBeanServer() {
		// The write lock makes the null check and the creation a single step, so concurrent first
		// calls build only one server; later calls still take the lock.
		writeLock.lock();
		try {
			if (localMbs == null) {
				MBeanServerBuilder builder = new MBeanServerBuilder();
				localMbs = builder.newMBeanServer(DEFAULT_DOMAIN_NAME, null,
						builder.newMBeanServerDelegate());
			}
		} finally {
			writeLock.unlock();
		}
		return localMbs;
	}
}
