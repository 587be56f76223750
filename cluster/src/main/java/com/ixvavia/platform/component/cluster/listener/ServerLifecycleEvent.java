/*
 * Mutable value object that carries a lifecycle type code, either the startup or the stop
 * constant, together with a server name, to each ServerLifecycleListener.
 */
package com.ixvavia.platform.component.cluster.listener;

/**
 * 定义服务器事件
 * 
 */
public class ServerLifecycleEvent {

	/**
	 * 服务器启动事件Id
	 */
	public static final int EVENT_TYPE_STARTUP = 1;

	/**
	 * 服务器关闭事件Id
	 */
	public static final int EVENT_TYPE_STOP = 2;

	/**
	 * 事件类型
	 */
	private int eventType;

	/**
	 * 服务器名称
	 */
	private String serverName;

	/**
	 * The type is not checked against the two constants, so any int value is kept as given.
	 */
	public ServerLifecycleEvent(int eventType, String serverName) {
		super();
		this.eventType = eventType;
		this.serverName = serverName;
	}
	

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

}
