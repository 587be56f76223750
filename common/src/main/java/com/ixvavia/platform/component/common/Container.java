package com.ixvavia.platform.component.common;

import com.ixvavia.platform.component.common.extension.SPI;

/**
 * Extension point loaded through SPI. index() gives this container's place in the startup order.
 */
@SPI
public abstract interface Container {
	
	/**
	 * 启动
	 */
	public abstract void startup();

	/**
	 * 停止
	 */
	public abstract void stop();
	
	/**
	 * 启动顺序
	 */
	public abstract int index();
}
