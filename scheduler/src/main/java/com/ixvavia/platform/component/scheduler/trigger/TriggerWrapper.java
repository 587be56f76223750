package com.ixvavia.platform.component.scheduler.trigger;

import java.io.Serializable;

import org.quartz.Trigger;

/**
 * 系统触发器的包装<br>
 * 
 *
 */
public interface TriggerWrapper extends Cloneable,Serializable{
    /**
     * 获取触发器的模式
     * @return 触发器的模式,一般为简单模式或者周期模式
     */
    TriggerMode getTriggerMode();
    
    /**
     * 获取Quartz原生的触发器的实现
     * @return Quartz原生的触发器的实现
     */
    Trigger getTriggerImplementation();
    
    
    /**
     * 拷贝触发器
     * @return 触发器拷贝
     */
    TriggerWrapper clone();
}
