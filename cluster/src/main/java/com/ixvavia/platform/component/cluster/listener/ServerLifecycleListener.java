package com.ixvavia.platform.component.cluster.listener;

/**
 * 服务器事件侦听器。
 * 
 */
public interface ServerLifecycleListener {

	/**
	 * 处理事件。
	 * 
	 * @param event
	 *            事件。
	 */
	void handleEvent(ServerLifecycleEvent event);

}
