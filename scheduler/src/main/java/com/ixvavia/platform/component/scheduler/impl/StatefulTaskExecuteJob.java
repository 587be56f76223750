package com.ixvavia.platform.component.scheduler.impl;

import org.quartz.StatefulJob;

/**
 * Stateful variant of the task executing job
 *
 */
public class StatefulTaskExecuteJob extends TaskExecuteJob implements StatefulJob
{
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 893573226844705451L;    
    
}
