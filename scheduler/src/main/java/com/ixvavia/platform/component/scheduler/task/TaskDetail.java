package com.ixvavia.platform.component.scheduler.task;

import java.io.Serializable;
import java.util.Map;

/**
 * 系统对任务的包装
 * 
 * 任务实际上可以是指定方法调用、web页面上设置的 shell脚本或者 一个Quartz的Job实现
 * 
 * 对于Quartz的Job可以直接使用原生Job
 * 
 * 
 */
public interface TaskDetail extends Serializable, Cloneable {

    /**
     * 获取任务的名称
     * 
     * @return 任务的名字
     */
    String getTaskName();

    /**
     * 获取目标的名字。对于方法调用这里指定的是方法所在类的完整路径
     * 
     * @return 目标的名字
     */
    String getTargetName();

    /**
     * 获取要调用目标的方法
     * 
     * @return 方法的名字
     */
    String getTargetOperation();

    /**
     * 获取方法的参数的类型的名字，执行时转化为具体的参数实例
     * 
     * @return 参数类型名字列表的数组
     */
    Object[] getTargetArgs();

    /**
     * 获取任务的执行监听器
     * 
     * @return TaskListener的数组
     */
    TaskListener[] getTaskListeners();

    /**
     * 是否是有状态的任务
     * 
     * @return 是否是有状态的任务
     */
    boolean isStateful();

    /**
     * 获取Quartz内原生的JobDetail的JobDataMap
     * @return 任务的数据映射
     */
    Map<?, ?> getQuartzJobDataMap();
    
    /**
     * 放入Quartz内原生的JobDetail的JobDataMap
     * @param jobData 任务的数据映射
     */
    void putQuartzJobDataMap(Map<?, ?> jobData);
    
    /**
     * 任务的拷贝
     * 
     * @return 任务详情信息的拷贝
     */
    TaskDetail clone();
}
