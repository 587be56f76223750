package com.ixvavia.platform.component.scheduler;

import com.ixvavia.platform.component.common.utils.StringUtils;
import com.ixvavia.platform.component.scheduler.impl.QuartzTableHelper;
import com.ixvavia.platform.component.scheduler.task.TaskDetail;
import com.ixvavia.platform.component.scheduler.trigger.TriggerWrapper;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.quartz.SchedulerException;

/**
 *  任务管理实例
 */
public class SchedulerManager {

	/**
	 * 取得所有调度器的名称
	 */
    public String[] getAllSchedulers(){
        // Every method here resolves the scheduler by name through SchedulerCache, where null
        // means "default". An unknown name yields null, and the chained call throws a
        // NullPointerException.
        return SchedulerCache.keys();
    }

	/**
	 * 调度器是否已启动
	 * @param schedulerName 调度器名字
	 * @return true 已启动
	 */
    public boolean schedulerStarted(String schedulerName){
        return SchedulerCache.getSchedulerInstance(schedulerName).isStarted();
    }

	/**
	 * 启动个调度器
	 * @param schedulerName 调度器名字
	 * @return 启动成功的结果
	 */
    public boolean startScheduler(String schedulerName){
        // The boolean result comes from the facade; no exception is caught here.
        return SchedulerCache.getSchedulerInstance(schedulerName).start();
    }
	
	/**
	 * 停止调度器
	 * @param schedulerName 调度器名字
	 * @return 停止成功的结果
	 */
    public boolean stopScheduler(String schedulerName){
        return SchedulerCache.getSchedulerInstance(schedulerName).stop();
    }

	/**
	 * 启动个调度器
	 * @return 启动成功的结果
	 */
	public boolean startScheduler(){
        // The no-argument versions act on the default scheduler.
        return startScheduler(SchedulerCache.DEFAULT_SCHEDULER_NAME);
    }

	/**
	 * 停止调度器
	 * @return 停止成功的结果
	 */
	public boolean stopScheduler(){
        return stopScheduler(SchedulerCache.DEFAULT_SCHEDULER_NAME);
    }

	/**
	 * 根据调度器获取对应的数据源
	 * @param schedulerName 调度器名字
	 * @return datasource的名字
	 */
    public String dataSourceName(String schedulerName){
        return SchedulerCache.getSchedulerInstance(schedulerName).getDatasourceName();
    }

	/**
	 * 调度器的数据源是否可用
	 * @param schedulerName 调度器的名字
	 * @return 是否可用
	 */
    public boolean validateDataSource(String schedulerName){
        // A scheduler with no data source name is reported as available.
        return isDataSourceAvailable(dataSourceName(schedulerName));
    }
	
	/**
	 * 判断数据源是否可用
	 * @param datasourceName 数据源
	 * @return 是否可用
	 */
	public boolean isDataSourceAvailable(String datasourceName){
	    // A null or blank name counts as available without trying a connection.
	    if(StringUtils.isNullOrBlank(datasourceName)){
	        return true;
	    }
	    Connection conn = null;
	    try{
	        // Any exception from the check means unavailable. The connection is always closed, and
	        // errors while closing are ignored.
	        conn = QuartzTableHelper.checkDatasource(datasourceName);
	    }catch (Exception e) {
	        return false;
        }finally{
            try {
                if(conn != null){
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
	    return true;
	}

	/**
	 * 添加一个作业
	 * @param schedulerName 调度器的名字
	 * @param taskDetail 任务的详细信息
	 */
	public void addTask(String schedulerName,TaskDetail taskDetail) throws SchedulerRuntimeException {
		// SchedulerRuntimeException is unchecked, so facade failures reach the caller unwrapped.
		SchedulerCache.getSchedulerInstance(schedulerName).addTask(taskDetail);
    }
	
	/**
	 * 为作业添加触发器
	 * @param schedulerName 调度器的名字
	 * @param taskName 任务的名字
	 * @param triggers triggers
	 * @throws SchedulerRuntimeException
	 */
	public void addTrigger(String schedulerName,String taskName, TriggerWrapper[] triggers) throws SchedulerRuntimeException {
		SchedulerCache.getSchedulerInstance(schedulerName).addTrigger(taskName, triggers);
		
	}
	
	/**
	 * 根据调度器添加一个任务
	 * @param schedulerName
	 * @param taskDetail
	 * @param trigger
	 * @throws SchedulerRuntimeException
	 */
	public void addTask(String schedulerName,TaskDetail taskDetail,TriggerWrapper trigger) throws SchedulerRuntimeException {
        SchedulerCache.getSchedulerInstance(schedulerName).addTask(taskDetail, trigger);
    }
	
	/**
	 * 根据调度器添加任务
	 * @param schedulerName 调度器的名字
	 * @param taskDetail 计划任务
	 * @param triggers 多个可执行的
	 * @throws SchedulerRuntimeException scheduler的异常
	 */
	public void addTask(String schedulerName,TaskDetail taskDetail, TriggerWrapper[] triggers) throws SchedulerRuntimeException {
	    SchedulerCache.getSchedulerInstance(schedulerName).addTask(taskDetail, triggers);
    }
	
	/**
	 * 根据调度器添加任务,指定trigger时使用的钩子.
	 * @param schedulerName 调度器的名字
	 * @param taskDetail 计划任务
	 * @param triggers 可执行的多个触发器
	 * @param isReplace 是否替换
	 * @param isLaunchingAtOnce 是否立即执行
	 * @throws SchedulerRuntimeException scheduler的异常
	 */
	public void addTask(String schedulerName,TaskDetail taskDetail, TriggerWrapper[] triggers,boolean isReplace, boolean isLaunchingAtOnce) throws SchedulerRuntimeException {
	    SchedulerCache.getSchedulerInstance(schedulerName).addTask(taskDetail, triggers, isReplace, isLaunchingAtOnce);
    }
	
	/**
	 * 根据调度器更新任务.
	 * @param schedulerName 调度器的名字
	 * @param taskName 任务的名字
	 * @param trigger 触发器
	 * @throws SchedulerRuntimeException scheduler的异常
	 */
	public void updateTask(String schedulerName, String taskName, TriggerWrapper trigger) throws SchedulerRuntimeException {
	    SchedulerCache.getSchedulerInstance(schedulerName).updateTask(taskName, trigger);
    }
	
	/**
	 * 根据调度器更新任务.
	 * @param schedulerName 调度器的名字
	 * @param taskName 任务的名字
	 * @param triggers 可执行的多个触发器
	 * @throws SchedulerRuntimeException scheduler的异常
	 */
	public void updateTask(String schedulerName, String taskName, TriggerWrapper[] triggers)throws SchedulerRuntimeException{
	    SchedulerCache.getSchedulerInstance(schedulerName).updateTask(taskName, triggers);
    }
	
	/**
	 * 根据调度器更新任务.
	 * @param schedulerName 调度器的名字
	 * @param taskName 任务的名字
	 * @param triggers 可执行的多个触发器
	 * @param isLaunchingAtOnce 是否立即执行
	 * @throws SchedulerRuntimeException scheduler的异常
	 */
	public void updateTask(String schedulerName, String taskName, TriggerWrapper[] triggers, boolean isLaunchingAtOnce) throws SchedulerRuntimeException {
	    SchedulerCache.getSchedulerInstance(schedulerName).updateTask(taskName, triggers, isLaunchingAtOnce);
    }
	
	/**
	 * 删除任务
	 * @param schedulerName 调度器的名字
	 * @param taskName 任务的名字
	 * @throws SchedulerRuntimeException scheduler的异常
	 */
	public void deleteTask(String schedulerName, String taskName) throws SchedulerRuntimeException {
	    SchedulerCache.getSchedulerInstance(schedulerName).deleteTask(taskName);
    }
	
	/**
	 * 删除所有任务
	 * @param schedulerName 调度器的名字
	 * @throws SchedulerRuntimeException scheduler的异常
	 */
	public void deleteTask(String schedulerName) throws SchedulerRuntimeException {
        SchedulerCache.getSchedulerInstance(schedulerName).deleteTask();
    }
	
	/**
	 * 获取所有任务名称
	 * @param schedulerName 调度器的名字
	 * @return 任务名字的数组
	 * @throws SchedulerRuntimeException scheduler的异常
	 */
	public String[] allTaskNames(String schedulerName) throws SchedulerRuntimeException {
	    return SchedulerCache.getSchedulerInstance(schedulerName).getAllTaskName();
    }
	
	/**
	 * 暂停对应调度器中任务
	 * @param schedulerName 调度器的名字
	 * @param taskName 任务的名字
	 * @throws SchedulerRuntimeException scheduler的异常
	 */
	public void pauseTask(String schedulerName, String taskName) throws SchedulerRuntimeException {
        SchedulerCache.getSchedulerInstance(schedulerName).pauseTask(taskName);
    }
	
	/**
	 * 暂停所有任务
	 * @param schedulerName 调度器的名字
	 * @throws SchedulerException scheduler的异常
	 */
	public void pauseTask(String schedulerName) throws SchedulerException {
        // Unlike the other task methods, this one declares the checked Quartz SchedulerException.
        SchedulerCache.getSchedulerInstance(schedulerName).pauseTask();
    }
	
	/**
	 * 恢复指定调度器中任务
	 * @param schedulerName 调度器的名字
	 * @param taskName 任务的名字
	 * @throws SchedulerRuntimeException scheduler的异常
	 */
	public void resumeTask(String schedulerName, String taskName) throws SchedulerRuntimeException {
        SchedulerCache.getSchedulerInstance(schedulerName).resumeTask(taskName);
    }
	
	/**
	 * 恢复指定调度器中所有任务.
	 * @param schedulerName 调度器的名字
	 * @throws SchedulerRuntimeException scheduler的异常
	 */
	public void resumeTask(String schedulerName) throws SchedulerRuntimeException {
        SchedulerCache.getSchedulerInstance(schedulerName).resumeTask();
    }
	
	/**
	 * 取得指定调度器任务名称
	 * @param schedulerName 调度器名字
	 * @param state 状态
	 * @return 任务名字的数组
	 */
	public String[] stateTaskNames(String schedulerName,int state){
	    // The state value is passed through to the facade unchecked.
	    return SchedulerCache.getSchedulerInstance(schedulerName).getStateTaskNames(state);
	}
	
	/**
	 * 取得指定调度器，指定任务相关信息
	 * @param schedulerName 调度器名字
	 * @param taskName 任务名字
	 * @return 任务详细信息
	 */
	public Map<String, Object> taskDetail(String schedulerName,String taskName){
	    return SchedulerCache.getSchedulerInstance(schedulerName).getTaskDetail(taskName, false);
	}
	
	/**
	 * 取得调度器中任务新信息
	 * @param schedulerName 调度器名字
	 * @return 所有调度器任务详细信息的集合
	 */
	public List<Map<String, Object>> allTaskDetails(String schedulerName){
	    return SchedulerCache.getSchedulerInstance(schedulerName).getAllTaskDetail(false);
	}
}
