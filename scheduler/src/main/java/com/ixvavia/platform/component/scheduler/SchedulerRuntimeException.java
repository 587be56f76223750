package com.ixvavia.platform.component.scheduler;

/**
 * 调度器运行异常处理类
 */
public class SchedulerRuntimeException extends RuntimeException {
	/**
	 * Unchecked, so the manager methods that declare it do not force callers to catch it.
	 */
	private static final long serialVersionUID = 5579462288675653888L;

	/**
	 * 构造方法
	 * @param message 异常信息
	 */
	public SchedulerRuntimeException(String message){
		super(message);
	}

	/**
	 * 构造方法
	 * @param message 异常信息
	 * @param e 原始异常
	 */
	public SchedulerRuntimeException(String message,Throwable e){
		// Keeps the original exception as the cause.
		super(message,e);
	}
}
