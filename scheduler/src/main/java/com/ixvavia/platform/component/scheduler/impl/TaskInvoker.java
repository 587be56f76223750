package com.ixvavia.platform.component.scheduler.impl;

import com.ixvavia.platform.component.scheduler.task.TaskDetail;

/**
 * TaskInvoker
 *
 */
public interface TaskInvoker
{
    /**
     * invoke taskDetail method
     * 
     * @param taskDetail
     * @return invoke result
     * @throws Throwable
     */
    public Object invoke(TaskDetail taskDetail)
        throws Throwable;
    
}
