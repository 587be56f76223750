package com.ixvavia.platform.component.mvc.listener;

import com.ixvavia.platform.component.common.extension.SPI;
import com.ixvavia.platform.component.mvc.event.FrameworkEvent;

/**
 * 开放框架实现框架启动/停止事件监听
 */
@SPI
public interface FrameworkListener {
	
	/**
	 * 框架事件通知方法
	 * 
	 * @param frameworkEvent 框架事件
	 */
	public void frameworkEvent(FrameworkEvent frameworkEvent);
	
}
