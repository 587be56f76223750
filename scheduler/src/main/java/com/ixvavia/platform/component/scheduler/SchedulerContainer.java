/*
 * Starts and stops the configured schedulers as a container component. Startup and stop both first
 * call initializeSchedulerCache, which matches SchedulerCache to the configured map. It builds
 * shared Quartz properties, merges each scheduler's extra properties, and reuses a cached facade
 * or creates one. It also drops cached schedulers that are no longer configured, except the
 * default. Then each scheduler whose startup flag is set is started, or on shutdown stopped.
 */
package com.ixvavia.platform.component.scheduler;

import com.ixvavia.platform.component.common.Container;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.utils.StringUtils;
import com.ixvavia.platform.component.scheduler.config.SchedulerConfig;
import com.ixvavia.platform.component.scheduler.config.SchedulerConfigurator;
import com.ixvavia.platform.component.scheduler.impl.SchedulerFacade;
import com.ixvavia.platform.component.scheduler.impl.taskstore.DataSourceJobStoreCMT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 容器的启动和关闭清理
 */
@Activate
public class SchedulerContainer implements Container {
	/**
	 * 日志记录对象
	 */
	private static Logger logger = LoggerFactory.getLogger(SchedulerContainer.class);

	/**
	 * 初始化调度器
	 */
	private void initializeSchedulerCache(Map<String, SchedulerConfig> schedulerMap) {
		// Base properties shared by every scheduler; each one gets its own copy below.
		Map<String,String> schedulerConfigProp = new HashMap<String, String>();
		//作业执行不包装在用户事务中
		schedulerConfigProp.put(StdSchedulerFactory.PROP_SCHED_WRAP_JOB_IN_USER_TX,"false");
		boolean isClustered = SchedulerConfigurator.getInstance().isCluster();
		if(isClustered){
			schedulerConfigProp.put(StdSchedulerFactory.PROP_JOB_STORE_PREFIX + ".isClustered", "true");
	          //集群信息的核对时间
			schedulerConfigProp.put(StdSchedulerFactory.PROP_JOB_STORE_PREFIX + ".clusterCheckinInterval", "20000");
		}else{
			schedulerConfigProp.put(StdSchedulerFactory.PROP_JOB_STORE_PREFIX + ".isClustered", "false");
		}
		schedulerConfigProp.put(StdSchedulerFactory.PROP_JOB_STORE_CLASS, DataSourceJobStoreCMT.class.getName());

		// Starts as every cached name. The loop takes out the names it matches, and the rest are
		// stopped and removed at the end.
		List<String> schedulerNameList = new ArrayList<String>();
		schedulerNameList.addAll(Arrays.asList(SchedulerCache.keys()));

		for (Entry<String, SchedulerConfig> entry : schedulerMap.entrySet()) {
			Map<String,String> oneSchedulerConfigProp = new HashMap<String, String>();
			// Extra properties are put after the base ones, so they can override them, but not the
			// dataSource key set later.
			oneSchedulerConfigProp.putAll(schedulerConfigProp);
			Properties extProperty = entry.getValue().getExtProperty();
			for (Object key : extProperty.keySet()) {
				oneSchedulerConfigProp.put(String.valueOf(key), String.valueOf(extProperty.get(key)));
			}
			// With no datasource configured the job store dataSource is named "default".
			String dataSourceName = SchedulerCache.DEFAULT_SCHEDULER_NAME;
			SchedulerFacade scheduler = null;
			String schedulerName = entry.getKey();
			if (schedulerName != null){
				//调度器的名字小写
				schedulerName = schedulerName.toLowerCase();
			}
			if(StringUtils.isNotNull(entry.getValue().getJobDataSourceName())){
				dataSourceName = entry.getValue().getJobDataSourceName();
			}
			// The default facade is taken from the cache, where SchedulerCache's static block put
			// it.
			if (schedulerName.trim().equalsIgnoreCase(SchedulerCache.DEFAULT_SCHEDULER_NAME)) {
				schedulerNameList.remove(schedulerName);
				scheduler = SchedulerCache.getSchedulerInstance(SchedulerCache.DEFAULT_SCHEDULER_NAME);
			} else {
				if (schedulerNameList.contains(schedulerName)) {
					schedulerNameList.remove(schedulerName);
					scheduler = SchedulerCache.getSchedulerInstance(schedulerName);
				}
			}
			if (scheduler != null) {
				// Stops the reused facade when its datasource changed, treating a null current
				// name as "default". For example, a cached "ds1" with none configured is compared
				// with "default" and stopped before it is reconfigured.
				if ((scheduler.getDatasourceName() != null && !dataSourceName.equals(scheduler.getDatasourceName()))
						|| (scheduler.getDatasourceName() == null && !SchedulerCache.DEFAULT_SCHEDULER_NAME
								.equals(dataSourceName))) {
					SchedulerCache.getSchedulerInstance(schedulerName).stop(true);
				}
			} else {
				String appName = EnvironmentHolder.getProperty("com.ixvavia.platform.appname");
				scheduler = new SchedulerFacade(appName, schedulerName);
			}
			oneSchedulerConfigProp.put(StdSchedulerFactory.PROP_JOB_STORE_PREFIX + ".dataSource", dataSourceName);

			scheduler.configure(oneSchedulerConfigProp);
			// 仅在配置了数据源时立即创建scheduler实例
			try {
				// Only an explicitly configured datasource makes the Quartz instance get created
				// now; an init error is only logged, and the facade is cached anyway.
				if(StringUtils.isNotNull(entry.getValue().getJobDataSourceName())){
					scheduler.getSchedulerInstance();
				}
			} catch (SchedulerException e) {
				logger.warn("Scheduler [" + entry.getKey() + " init error!", e);
			}
			SchedulerCache.putSchedulerInstance(scheduler);
		}

		// 去除多余的scheduler
		schedulerNameList.remove(SchedulerCache.DEFAULT_SCHEDULER_NAME);
		for (String schedulerName : schedulerNameList) {
			// Each leftover is stopped with the true flag before its entry is removed.
			SchedulerCache.getSchedulerInstance(schedulerName).stop(true);
			SchedulerCache.removeSchedulerInstance(schedulerName);
		}
	}

	/**
	 * 启动
	 */
	@Override
	public void startup() {
		logger.info("Startup scheduler container......");
		Map<String, SchedulerConfig> schedulerMap = SchedulerConfigurator.getInstance().getSchedulerMap();
		initializeSchedulerCache(schedulerMap);
		// SchedulerCache lower-cases names, so config keys in mixed case still find their facades.
		for (Entry<String, SchedulerConfig> entry : schedulerMap.entrySet()) {
			String schedulerName = entry.getKey();
			SchedulerConfig schedulerItem = entry.getValue();
			boolean schedulerStartFlag = schedulerItem.getStartup();
			SchedulerFacade scheduler = SchedulerCache.getSchedulerInstance(schedulerName);
			if (schedulerStartFlag) {
				scheduler.start();
			} else {
				logger.info("Scheduler [" + schedulerName + "] not start.");
			}
		}
	}

	/**
	 * 停止
	 */
	@Override
	public void stop() {
		logger.info("Stop scheduler container.");
		Map<String, SchedulerConfig> schedulerMap = SchedulerConfigurator.getInstance().getSchedulerMap();
		// Stopping reruns the cache setup first, so it acts on the current configuration; only
		// schedulers flagged for startup are stopped.
		initializeSchedulerCache(schedulerMap);
		for (Entry<String, SchedulerConfig> entry : schedulerMap.entrySet()) {
			String schedulerName = entry.getKey();
			SchedulerConfig schedulerItem = entry.getValue();
			boolean schedulerStartFlag = schedulerItem.getStartup();
			SchedulerFacade scheduler = SchedulerCache.getSchedulerInstance(schedulerName);
			if (schedulerStartFlag) {
				scheduler.stop();
			}
		}
	}

	@Override
	public int index() {
		return 0;
	}
}
