/*
 * Defines string keys for scheduler settings: two full property names and two short property keys,
 * "isstartup" and "datasource".
 */
package com.ixvavia.platform.component.scheduler;

public class Configuration {
	public static final String SCHEDULER_CLUSTER_ENABLED = "com.ixvavia.platform.component.scheduler.cluster.enabled";
	/**
	 * 调度器的名称
	 */
	public static final String SCHEDULER_NAMES = "com.ixvavia.platform.component.scheduler.names";
	/**
	 * 调度器是否启动
	 */
	public static final String SCHEDULER_PROPERTY_STARTUP = "isstartup";
	/**
	 * 调度器关联的数据源
	 */
	public static final String SCHEDULER_PROPERTY_DATASOURCE = "datasource";
}
