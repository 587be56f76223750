package com.ixvavia.platform.component.scheduler.trigger;

/**
 * 触发器的模式<br>
 *
 *
 */
public enum TriggerMode {
    /**
     * 简单单次模式,对应于简单模式
     */
    SIMPLE,
    /**
     * 循环模式,对应于周期模式
     */
    CRICLE;
       
}
