/*
 * Holds a single process-wide ServerLifecycleListenerRegistry in a static field, so code can reach
 * the registry without holding a reference; it is null until setRegistry runs.
 */
package com.ixvavia.platform.component.cluster.listener;

public class ServerLifecycleListenerManager {

	private static ServerLifecycleListenerRegistry _registry = null;

	/**
	 * 获取侦听器注册者。
	 * 
	 * @return 侦听器注册者。
	 */
	public static ServerLifecycleListenerRegistry getRegistry() {
		return _registry;
	}

	/**
	 * 设置侦听器注册者
	 * 
	 * @param registry
	 *            注册者
	 */
	public static void setRegistry(ServerLifecycleListenerRegistry registry) {
		ServerLifecycleListenerManager._registry = registry;
	}

}
