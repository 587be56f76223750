/*
 * Contract for a pluggable container that can be started, stopped and ordered by an index.
 */
package com.ixvavia.platform.component.common;

import com.ixvavia.platform.component.common.extension.SPI;

@SPI
public interface Container {
	
	/**
	 * 启动
	 */
	public void startup();

	/**
	 * 停止
	 */
	public void stop();
	
	/**
	 * 启动顺序
	 */
	public int index();
}
