/*
 * Gives static entry points for managing schedulers and their tasks. Most methods create a new
 * SchedulerManager, which holds no fields and forwards by name to the facades in SchedulerCache,
 * so all state lives in that cache. addTask and updateTask turn a TaskConfig into a TaskDetail
 * through TaskFactory and a TriggerConfig into a TriggerWrapper through createTrigger. They then
 * add the task with a trigger or without one.
 */
package com.ixvavia.platform.component.scheduler;

import com.ixvavia.platform.component.common.utils.StringUtils;
import com.ixvavia.platform.component.scheduler.config.SchedulerConfig;
import com.ixvavia.platform.component.scheduler.config.SchedulerConfigurator;
import com.ixvavia.platform.component.scheduler.config.TaskConfig;
import com.ixvavia.platform.component.scheduler.config.TriggerConfig;
import com.ixvavia.platform.component.scheduler.task.TaskDetail;
import com.ixvavia.platform.component.scheduler.task.TaskFactory;
import com.ixvavia.platform.component.scheduler.trigger.TriggerFactory;
import com.ixvavia.platform.component.scheduler.trigger.TriggerMode;
import com.ixvavia.platform.component.scheduler.trigger.TriggerWrapper;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 作业配置管理工具
 */
public class SchedulerConfigUtil {
	private static Logger logger = LoggerFactory.getLogger(SchedulerConfigUtil.class);

	/**
	 * 删除指定调度器中的作业
	 * @param schedulerName 调度器的名字
	 * @param taskName 任务的名称
	 */
    public static void deleteTask(String schedulerName, String taskName) {
        SchedulerManager manager = new SchedulerManager();
        manager.deleteTask(schedulerName, taskName);
    }

	/**
	 * 暂停指定调度器中的作业
	 * @param schedulerName 调度器的名字
	 * @param taskName 任务名称
	 */
    public static void pauseTask(String schedulerName, String taskName) {
        SchedulerManager manager = new SchedulerManager();
        manager.pauseTask(schedulerName, taskName);
    }

	/**
	 * 恢复指定调度器中的作业
	 * @param schedulerName
	 * @param taskName
	 */
    public static void resumeTask(String schedulerName, String taskName) {
        SchedulerManager manager = new SchedulerManager();
        manager.resumeTask(schedulerName, taskName);
    }

	/**
	 * 判断数据源是否可用
	 * @param datasourceName 数据源
	 * @return 是否可用
	 */
	public static boolean isDataSourceAvailable(String datasourceName) {
        SchedulerManager manager = new SchedulerManager();
        return manager.isDataSourceAvailable(datasourceName);
    }

	/**
	 *
	 * 更新调度器配置模型
	 * @param model
	 * @param schedulerName
	 * @param isAutoStart
	 * @param datasourceName
	 */ 
	public static SchedulerConfigurator updateSchedulerConfigModel(SchedulerConfigurator model, String schedulerName, boolean isAutoStart, 
			String datasourceName){
		// Changes the given model in place and returns the same instance; an unknown scheduler
		// name leaves it unchanged.
		SchedulerConfig item = model.getSchedulerMap().get(schedulerName);
		if(item!=null){
			item.setStartup(isAutoStart);
			item.setJobDataSourceName(datasourceName);
		}
		return model;
	}

	/**
	 * 获取默认调度器的名字
	 * @param schedulerNames 调度器
	 * @return 默认调度器的名字
	 */
	public static String getDefaultSchedulerName(String[] schedulerNames){
		// Returns the caller's own spelling, so {"a", "DEFAULT"} gives "DEFAULT" and a map keyed
		// by that spelling can still be looked up.
		for(String schedulerName : schedulerNames){
			if(SchedulerCache.DEFAULT_SCHEDULER_NAME.equalsIgnoreCase(schedulerName)){
				return schedulerName;
			}
		}
		// Without a match, for example {"a"}, the lower-case constant is returned.
		return SchedulerCache.DEFAULT_SCHEDULER_NAME;
	}
	
	/**
	 * 取得调度器相关信息
	 * @return key为调度器名称，value为调度器信息的Map集合
	 */
	public static Map<String, SchedulerInfo> getSchedulerInfo(){
	    SchedulerManager manager = new SchedulerManager();
	    Map<String, SchedulerInfo> map = new HashMap<String, SchedulerInfo>();
	    // One entry per cached scheduler name, read from SchedulerCache at call time.
	    for(String schedulerName: manager.getAllSchedulers()){
	        SchedulerInfo info = new SchedulerInfo();
	        info.setDatasourceName(manager.dataSourceName(schedulerName));
	        // A scheduler with a null or blank datasource name counts as valid, because
	        // isDataSourceAvailable returns true for such names without opening a connection.
	        info.setValidate(manager.validateDataSource(schedulerName));
	        info.setStart(manager.schedulerStarted(schedulerName));
	        map.put(schedulerName, info);
	    }
	    return map;
	}
	
	/**
	 * 取得调度器启动信息
	 * @return key为调度器名称，value为调度相关信息的Map集合
	 */
	public static Map<String, Boolean> getSchedulerStartStatus(){
	    // Like getSchedulerInfo but reads only the started flag, so no datasource connection is
	    // opened.
	    SchedulerManager manager = new SchedulerManager();
	    Map<String, Boolean> map = new HashMap<String, Boolean>();
	    for(String schedulerName: manager.getAllSchedulers()){
	        map.put(schedulerName, manager.schedulerStarted(schedulerName));
	    }
	    return map;
	}
	
	/**
	 * 启动调度器
	 * @param schedulerName 调度器名字
	 * @return true 调度器启动成功，否则失败
	 */
	public static boolean startScheduler(String schedulerName){
	    SchedulerManager manager = new SchedulerManager();
	    return manager.startScheduler(schedulerName);
	}
	
	/**
	 * 停止调度器
	 * @param schedulerName 调度器名字
	 * @return true 调度器停止成功，否则失败
	 */
	public static boolean stopScheduler(String schedulerName){
	    SchedulerManager manager = new SchedulerManager();
	    return manager.stopScheduler(schedulerName);
	}
	
	/**
	 * 验证trigger配置信息是否能够触发
	 * @param triggerInfo 触发器信息
	 * @return true 能够触发，否则不能
	 */
	public static boolean validateTrigger(TriggerConfig triggerInfo){
	    // Uses the same createTrigger as addTask and updateTask, so a bad begin or end time
	    // surfaces here as SchedulerRuntimeException and a non-numeric misfire value as
	    // NumberFormatException.
	    TriggerWrapper trigger = createTrigger(triggerInfo);
	    return TriggerFactory.isTriggerCanFire(trigger);
	}
	
	/**
	 * 取得所有调度器的名称
	 * @return 包含调度器名称的集合
	 */
	public static String[] getSchedulers(){
	    SchedulerManager manager = new SchedulerManager();
	    return manager.getAllSchedulers();
	}
	
	/**
	 * 取得调度器中所有任务详细信息
	 * @param schedulerName 调度器的名称
	 * @return 包含所有任务详细信息的集合
	 */
	public static List<Map<String, Object>> getAllTaskDetail(String schedulerName){
	    SchedulerManager manager = new SchedulerManager();
	    return manager.allTaskDetails(schedulerName);
	}
	
	/**
	 * 取调度器中指定任务详细信息
	 * @param schedulerName 调度器的名称
	 * @param taskName 任务名称
	 * @return 包含任务详细信息的集合
	 */
	public static Map<String, Object> getTaskDetail(String schedulerName, String taskName){
	    SchedulerManager manager = new SchedulerManager();
	    return manager.taskDetail(schedulerName, taskName);
	}
	
	/**
	 * 添加作业到指定调度器中
	 * @param schedulerName 调度器的名称
	 * @param taskInfo 任务信息
	 * @param triggerInfo 触发器信息
	 */
	public static void addTask(String schedulerName, TaskConfig taskInfo, TriggerConfig triggerInfo){
	    SchedulerManager manager = new SchedulerManager();
	    TaskDetail task = createTask(taskInfo);
	    // A null triggerInfo or a null mode adds the task without a trigger.
	    TriggerMode triggerMode = (triggerInfo != null ? triggerInfo.getTriggerMode() : null);
	    if(triggerMode == null){
	        manager.addTask(schedulerName, task);
	    }else{
	        TriggerWrapper trigger = createTrigger(triggerInfo);
	        // createTrigger returns null for a CRICLE mode with an empty cron expression or for
	        // any mode other than SIMPLE and CRICLE; the task is then added without a trigger.
	        if(trigger != null){
	            manager.addTask(schedulerName, task, trigger);
	        }else{
	            manager.addTask(schedulerName, task);
	        }
	    }
	}
	
	/**
	 * 修改当前调度器的作业信息
	 * @param schedulerName 调度器的名称
	 * @param taskInfo 任务的信息
	 * @param triggerInfo 触发器的信息
	 */
	public static void updateTask(String schedulerName, TaskConfig taskInfo, TriggerConfig triggerInfo){
	    SchedulerManager manager = new SchedulerManager();
	    // The task is built before anything is deleted, so a failure in TaskFactory leaves the
	    // existing task in place.
	    TaskDetail task = createTask(taskInfo);
	    // The task deleted is the one named in taskInfo; a task under a different name is left
	    // alone.
	    String taskName = taskInfo.getTaskName();
	    TriggerMode triggerMode = (triggerInfo != null ? triggerInfo.getTriggerMode() : null);
	    if(triggerMode == null){
	        // Replacement is delete then add, so between the two calls the task is absent from the
	        // scheduler.
	        manager.deleteTask(schedulerName, taskName);
	        manager.addTask(schedulerName, task);
	    } else {
	        // The old task is deleted only after createTrigger has run. If createTrigger throws, for
	        // example on a non-numeric misfire instruction, the task is kept as it was.
	        TriggerWrapper trigger = createTrigger(triggerInfo);
	        manager.deleteTask(schedulerName, taskName);
	        if(trigger != null)
	            manager.addTask(schedulerName, task, trigger);
	        else
	            manager.addTask(schedulerName, task);
	    }
	}

	/**
	 * 创建Task
	 * @param taskInfo 任务信息
	 * @return 执行的任务
	 */
	private static TaskDetail createTask(TaskConfig taskInfo){
		// TaskFactory builds the task from the class name, method name and params in taskInfo, and
		// the stateful flag is passed through.
		return TaskFactory.getMethodTask(taskInfo.getTaskName(), taskInfo.getClassName(), taskInfo.getMethodName(), taskInfo.getParams(),
		        taskInfo.isStateful());
	}

	/**
	 * 创建Trigger<br>
	 *	startime,endtime格式为("yyyy-MM-dd HH:mm:ss"),
	 *  且触发方式为CRICLE时，cron表达式必须不为空,否则不会创建触发器
	 * @param triggerInfo 包含调度器触发方式的参数 
	 * @return TriggerWrapper
	 */
	private static TriggerWrapper createTrigger(TriggerConfig triggerInfo){
		TriggerWrapper trigger = null;
		// A new formatter per call, since SimpleDateFormat keeps mutable state and must not be
		// shared between threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String beginTime = triggerInfo.getBeginTime();
		String endTime = triggerInfo.getEndTime();
		// Without a begin time the trigger starts from now; without an end time endDate stays
		// null.
		Date beginDate = new Date();
		Date endDate = null;
		// A begin or end time that fails to parse is logged and rethrown, so no trigger is built.
		try {
			if(StringUtils.isNotNullAndBlank(beginTime)) {
				beginDate = sdf.parse(beginTime);
			}
			if(StringUtils.isNotNullAndBlank(endTime)) {
				endDate = sdf.parse(endTime);
			}
		} catch (ParseException e) {
		    // The ParseException is wrapped in the unchecked SchedulerRuntimeException, so callers
		    // need not declare it.
		    logger.error("错误的开始、结束时间", new Exception("日期不能为空", e));
		    throw new SchedulerRuntimeException("错误的开始、结束时间", e);
		}
		/**
		 * 错过触发时的处理策略,默认为2
		 */
		int misfireInstruction = 2;
		// Null keeps the default of 2, and "1" gives 1; a non-numeric string throws
		// NumberFormatException from Integer.parseInt.
		String misfireInstructionStr = triggerInfo.getMisfireInstruction();
		if(misfireInstructionStr != null){
			misfireInstruction = Integer.parseInt(misfireInstructionStr);
		}
		// SIMPLE passes the interval in seconds and the repeat count to TriggerFactory, CRICLE
		// passes a cron expression, and any other mode leaves the trigger null.
		switch(triggerInfo.getTriggerMode()){
			//简单
			case SIMPLE:
				//执行时间间隔
				int interval = triggerInfo.getIncrementSeconds();
				//限制任务执行次数
				int repeatCount = triggerInfo.getRepeatCount();
				trigger = TriggerFactory.createSecondIntervalTrigger(interval, repeatCount, beginDate, endDate, misfireInstruction);
				break;
			//周期（单个）循环
			case CRICLE:
				String cronExpression = triggerInfo.getCronExpression();
				// A null or empty cron expression is logged and leaves the trigger null; a
				// whitespace-only one is passed on to TriggerFactory.
				if(cronExpression == null || "".equals(cronExpression)){
					logger.error("Trigger cron expression is null!");
				}else{
					trigger = TriggerFactory.createCommonTrigger(cronExpression, beginDate, endDate, misfireInstruction);
				}
				break;
			default:
				break;
		}
		// Null here means callers add the task without a trigger.
		return trigger;
	}
	
	/**
	 * Serializable result row of getSchedulerInfo, holding the scheduler's datasource name,
	 * whether that datasource passed a connection check, and whether the scheduler is started.
	 */
	public static class SchedulerInfo implements Serializable {
	    private static final long serialVersionUID = 6784169383497304199L;
	    private String datasourceName;
	    private boolean isValidate;
	    private boolean isStart;
	    
	    public String getDatasourceName() {
	        return datasourceName;
	    }
	    public void setDatasourceName(String datasourceName) {
	        this.datasourceName = datasourceName;
	    }
	    public boolean isValidate() {
	        return isValidate;
	    }
	    public void setValidate(boolean isValidate) {
	        this.isValidate = isValidate;
	    }
	    public boolean isStart() {
	        return isStart;
	    }
	    public void setStart(boolean isStart) {
	        this.isStart = isStart;
	    }
	    
	}

    
}
