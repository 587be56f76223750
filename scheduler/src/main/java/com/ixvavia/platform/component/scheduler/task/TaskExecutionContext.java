/*
 * Wraps a Quartz job execution context and, on construction, pulls the system TaskDetail out of
 * the job's data map under SchedulerFacade.TASK_DETAIL_KEY. The task name comes from that
 * TaskDetail when present, else from the Quartz job. Results are read from and written to the
 * Quartz context, while the execution exception is held only in this object.
 */
package com.ixvavia.platform.component.scheduler.task;

import com.ixvavia.platform.component.scheduler.impl.SchedulerFacade;

import java.io.Serializable;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * 执行过程中的上下文
 * 
 * 
 */
public class TaskExecutionContext implements Serializable {

    /**
     * 序列化id
     */
    private static final long serialVersionUID = 3612297799363427708L;

    /**
     * 核心执行上下文
     */
    private JobExecutionContext executionContext = null;

    /**
     * 系统添加的任务包装
     */
    private TaskDetail taskDetail = null;

    /**
     * 任务执行过程中的异常
     */
    private Throwable taskExcuteException = null;

    public TaskExecutionContext(JobExecutionContext executionContext) {
        this.executionContext = executionContext;
        // The passed context and its job detail must be non-null, or this line throws a
        // NullPointerException.
        JobDataMap dataMap = this.executionContext.getJobDetail()
                .getJobDataMap();
        Object detail = dataMap
                .get(SchedulerFacade.TASK_DETAIL_KEY);
        // A missing or non-TaskDetail value leaves taskDetail null, and getTaskName then falls
        // back to the Quartz job name.
        if (detail != null && detail instanceof TaskDetail) {
            taskDetail = (TaskDetail) detail;
        }
    }

    public String getTaskName() {
        if (taskDetail == null)
            return executionContext.getJobDetail().getName();
        else
            return taskDetail.getTaskName();
    }

    /**
     * 获取任务的核心执行上下文
     * 
     * @return 核心执行上下文
     */
    public JobExecutionContext getJobExecutionContext() {
        return executionContext;
    }

    /**
     * 获取系统添加的任务包装
     * 
     * @return 系统添加的任务包装
     */
    public TaskDetail getTaskDetail() {
        return taskDetail;
    }

    /**
     * 获取任务执行的结果
     * 
     * @return 任务执行的结果
     */
    public Object getResult() {
        return executionContext.getResult();
    }

    /**
     * 设置任务执行的结果
     * 
     * @param result 任务执行的结果
     */
    public void setResult(Object result) {
        // Stored on the Quartz context, so getResult returns whatever was last set here or by the
        // Quartz job.
        executionContext.setResult(result);
    }

    /**
     * 获取任务执行过程中的异常
     * 
     * @return 任务执行过程中的异常
     */
    public Throwable getException() {
        return taskExcuteException;
    }

    /**
     * 设置任务执行过程中的异常
     * 
     * @param t 任务执行过程中的异常
     */
    public void setException(Throwable t) {
        // Kept only in this wrapper and not passed into the Quartz context.
        taskExcuteException = t;
    }

}
