/*
 * Runs one scheduled task for Quartz. It wraps the job context, takes the task detail from it and
 * calls every listener's before hook. It then invokes the task's target, records the result or the
 * failure in the task context, and calls every after hook. Failures of the task and of its
 * listeners are logged or stored rather than thrown. For stateful tasks, the detail is written
 * back into the job data map after each run.
 */
package com.ixvavia.platform.component.scheduler.impl;

import com.ixvavia.platform.component.scheduler.SchedulerRuntimeException;
import com.ixvavia.platform.component.scheduler.impl.base.MethodInvokerHelper;
import com.ixvavia.platform.component.scheduler.impl.base.MethodTaskDetail;
import com.ixvavia.platform.component.scheduler.impl.base.MethodTaskInvoker;
import com.ixvavia.platform.component.scheduler.task.TaskDetail;
import com.ixvavia.platform.component.scheduler.task.TaskExecutionContext;
import com.ixvavia.platform.component.scheduler.task.TaskListener;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz job that executes a scheduled task
 *
 */
public class TaskExecuteJob implements Job, Serializable
{
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 6791019579407835141L;
    
    /**
     * logger
     */
    private static Logger logger = LoggerFactory.getLogger(TaskExecuteJob.class);

    @Override
    public void execute(JobExecutionContext context)
        throws SchedulerRuntimeException
    {
        long beginTime = System.currentTimeMillis();
        TaskExecutionContext taskContext = new TaskExecutionContext(context);
        TaskDetail taskDetail = taskContext.getTaskDetail();
        // The name used in log and error messages is the task name when a detail exists, and
        // Quartz's full job name otherwise.
        String qName = taskDetail == null ? context.getJobDetail().getFullName() : taskDetail.getTaskName();
        
        try
        {
            Object returnObj = null;
            
            if (null == taskDetail)
            {
                logger.error("TaskDetail[task=" + context.getJobDetail().getFullName() + " is null!");
                // The catch below takes this exception and stores it in the task context, so it
                // does not leave execute. No listener runs, because the detail is null.
                throw new SchedulerRuntimeException("TaskDetail[task=" + qName + "] is null");
            }
            
            //Listener execute
            for (TaskListener listener : taskDetail.getTaskListeners())
            {
                try
                {
                    // A throwing listener is logged and the loop moves on, so one listener cannot
                    // block the others or the task.
                    listener.taskBeforeExecuted(taskContext);
                }
                catch (Throwable ignore)
                {
                    logger.error("Listener execute before error!", ignore);
                }
            }
            
            if (taskDetail instanceof MethodTaskDetail)
            {
                Class jobClass = null;
                try
                {
                    jobClass = Class.forName(taskDetail.getTargetName());
                }
                catch (Exception ignore)
                {
                    logger.error("[Task=" + taskDetail.getTaskName() + ", targerName="
                        + taskDetail.getTargetName() + "] cannot load!", ignore);
                }
                
                // When the target class loads and implements Serializable, it is invoked through
                // MethodInvokerHelper with the Quartz context as the only argument. A class that
                // fails to load, or is not Serializable, goes to MethodTaskInvoker with the whole
                // detail. A detail that is not a MethodTaskDetail runs no target and leaves the
                // result null.
                if (null != jobClass && Serializable.class.isAssignableFrom(jobClass))
                {
                    // special serializable bean only if target bean implements Serializable can use it
                    returnObj = MethodInvokerHelper.invoke(taskDetail.getTargetName(),
                        taskDetail.getTargetOperation(), new Object[] {context});
                }
                else
                {
                    // others using this method to execute the job
                    returnObj = new MethodTaskInvoker().invoke(taskDetail);
                }
                
            }
            
            taskContext.setResult(returnObj);
            // Elapsed milliseconds: a start at 1000 and an end at 1250 logs 250. A failing task
            // skips this log.
            long runningTime = System.currentTimeMillis() - beginTime;
            
            logger.info(StringUtils.concatenate(new Object[] {"[@qName][", qName, "][@runningTime][", runningTime, "]"}));
        }
        catch (Throwable t)
        {
            taskContext.setException(t);
        }
        finally
        {
            //Listener execute
            if (taskDetail != null)
            {
                for (TaskListener listener : taskDetail.getTaskListeners())
                {
                    try
                    {
                        // After hooks run on success and failure alike, and see the result or
                        // exception already set on the task context.
                        listener.taskAfterExecuted(taskContext);
                    }
                    catch (Throwable ignore)
                    {
                        logger.error("Listener execute after error!", ignore);
                    }
                }
            }
            
            //Set It's Data
            if (taskDetail != null && taskDetail.isStateful())
            {
                // Stateful details are put back under TASK_DETAIL_KEY, so the job data map holds
                // the detail as this run left it.
                context.getJobDetail().getJobDataMap().put(SchedulerFacade.TASK_DETAIL_KEY, taskDetail);
            }
        }
    }

}
