/*
 * Marks a task as a reflective method call for MethodTaskInvoker, adding no fields.
 */
package com.ixvavia.platform.component.scheduler.impl.base;

/**
 * Method类型InnerTask数据结构
 * 
 */
public class MethodTaskDetail extends BaseTaskDetail {

	private static final long	serialVersionUID	= 6514721653182116337L;

	public MethodTaskDetail() {
		super();
	}

}
