/*
 * Adapts a Quartz Trigger to the platform's TriggerWrapper. It records a trigger mode from the
 * trigger's runtime type, and its copies carry their own cloned trigger.
 */
package com.ixvavia.platform.component.scheduler.impl;

import com.ixvavia.platform.component.scheduler.trigger.TriggerMode;
import com.ixvavia.platform.component.scheduler.trigger.TriggerWrapper;

import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * QuartzTriggerWrapper
 *
 */
public class QuartzTriggerWrapper implements TriggerWrapper
{
    
    /**
     * quartz trigger
     */
    private Trigger quartzTrigger = null;
    
    /**
     * trigger mode
     */
    private TriggerMode triggerMode;
    
    /**
     * Constructor
     * 
     * @param quartzTrigger
     */
    public QuartzTriggerWrapper(Trigger quartzTrigger){
        this.quartzTrigger = quartzTrigger;
        // A SimpleTrigger maps to SIMPLE and a CronTrigger to CRICLE; any other trigger type, or a
        // null trigger, leaves the mode null.
        if (this.quartzTrigger instanceof SimpleTrigger)
        {
            this.triggerMode = TriggerMode.SIMPLE;
        }
        else if (this.quartzTrigger instanceof CronTrigger)
        {
            this.triggerMode = TriggerMode.CRICLE;
        }
        
    }
    
    @Override
    public Trigger getTriggerImplementation()
    {
        return quartzTrigger;
    }

    @Override
    public TriggerMode getTriggerMode()
    {
        return triggerMode;
    }

    @Override
    public TriggerWrapper clone()
    {
        QuartzTriggerWrapper copy = null;
        try
        {
            // super.clone copies the fields, and the trigger is then cloned too so the copy does
            // not share it. If CloneNotSupportedException is thrown, the empty catch leaves null
            // as the result.
            copy = (QuartzTriggerWrapper)super.clone();
            if (this.quartzTrigger != null)
            {
                copy.quartzTrigger = (Trigger)this.quartzTrigger.clone();
            }
        }
        catch (CloneNotSupportedException e)
        {
        }
        
        return copy;
    }

}
