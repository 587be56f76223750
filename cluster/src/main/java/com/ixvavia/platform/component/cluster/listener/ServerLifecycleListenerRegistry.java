package com.ixvavia.platform.component.cluster.listener;

/**
 * 服务器侦听器注册者。
 * 
 */
public interface ServerLifecycleListenerRegistry {

	/**
	 * 注册服务器侦听器。
	 * 
	 * @param l
	 *            服务器侦听器。
	 */
	void registerServerLifecycleListener(ServerLifecycleListener l);

	/**
	 * 反注册服务器侦听器。
	 * 
	 * @param l
	 *            服务器侦听器。
	 */
	void unregisterServerLifecycleListener(ServerLifecycleListener l);

}
