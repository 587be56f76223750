/*
 * Keeps a static, thread-safe map of scheduler facades, which the class loader seeds with a facade
 * named "default". Get, put and remove lower-case the name first. Remove refuses the default name,
 * so that entry can be replaced here but not removed.
 */
package com.ixvavia.platform.component.scheduler;

import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.scheduler.impl.SchedulerFacade;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 调度器实例缓存
 */
public class SchedulerCache {

	private static Map<String, SchedulerFacade> schedulerMap = new ConcurrentHashMap<String, SchedulerFacade>();
	/**
	 * 默认调度器的名称
	 */
	public static final String DEFAULT_SCHEDULER_NAME = "default";

	static {
		// The default facade is built with the configured application name.
		String appName = EnvironmentHolder.getProperty("com.ixvavia.platform.appname");
		SchedulerFacade scheduler = new SchedulerFacade(appName,DEFAULT_SCHEDULER_NAME);
		schedulerMap.put(scheduler.getSchedulerName(), scheduler);
	}

	/**
	 * 根据名称获取Scheduler,获取的Scheduler信息有可能是空的
	 * @param schedulerName 调度器的名字
	 * @return Scheduler
	 */
	public static SchedulerFacade getSchedulerInstance(String schedulerName) {
		if(schedulerName == null ){
			return schedulerMap.get(DEFAULT_SCHEDULER_NAME);
		}else{
			// Lower-casing lets "Default" and "default" find the same entry; an unknown name
			// yields null.
			schedulerName = schedulerName.toLowerCase();
		}
		return schedulerMap.get(schedulerName);
	}

	/**
	 * 设置SchedulerCache实例
	 * @param scheduler 调度器
	 */
	public static void putSchedulerInstance(SchedulerFacade scheduler) {
		String schedulerName = scheduler.getSchedulerName();
		if (schedulerName != null){
			schedulerName = schedulerName.toLowerCase();
		}
		// A facade with a null name is not cached.
		if(schedulerName == null ){
			return;
		}
		schedulerMap.put(schedulerName, scheduler);
	}
	
	/**
	 * 根据名称删除调度器缓存中的实例
	 * @param schedulerName 调度器的名称
	 */
	public static void removeSchedulerInstance(String schedulerName){
		if (schedulerName != null){
			schedulerName = schedulerName.toLowerCase();
		}
		// Only the default check trims the name, so " default " is refused too.
		if(schedulerName == null || schedulerName.trim().equalsIgnoreCase(DEFAULT_SCHEDULER_NAME)){
			return ;
		}
		schedulerMap.remove(schedulerName);
	}
	
	/**
	 * 返回当前实例中所有定义了Scheduler的名字
	 * @return 调度器名称的数组
	 */
	public static String[] keys(){
		// The array is a copy of the keys at call time.
		return schedulerMap.keySet().toArray(new String[0]);
	}
	
}
