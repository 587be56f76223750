package com.ixvavia.platform.component.scheduler.task;

import java.io.Serializable;

/**
 * 任务的执行监听器
 * 
 */
public interface TaskListener extends Serializable {

    /**
     * 任务执行前执行的方法
     * 
     * @param taskExecutionContext 任务的执行上下文
     */
    void taskBeforeExecuted(TaskExecutionContext taskExecutionContext);

    /**
     * 任务执行后执行的方法
     * 
     * @param taskExecutionContext 任务的执行上下文
     */
    void taskAfterExecuted(TaskExecutionContext taskExecutionContext);
}
