/*
 * Builds AsyncMethodTemplate instances that run calls through ThreadAsyncInvoker on the executor
 * from ExecutorServiceCache. When no caller is given, they use the LocalMethodCaller instance.
 */
package com.ixvavia.platform.component.common.async;

import com.ixvavia.platform.component.common.async.method.LocalMethodCaller;
import com.ixvavia.platform.component.common.async.method.PortableCaller;

/**
 * 异步方法调用模板工厂.<br>
 * 获得一个用于实现异步方法调用的模板类.
 */
public class AsyncMethodTemplateThreadFactory {
	/**
	 * 创建异步调用模板, 方法执行的容器默认为线程池.
	 */
	public static AsyncMethodTemplate createThreadAsynMethodTemplate(){
		return createThreadAsynMethodTemplate(LocalMethodCaller.getInstance());
	}

	/**
	 * 创建异步调用模板, 方法执行的容器默认为线程池.
	 */
	public static AsyncMethodTemplate createThreadAsynMethodTemplate(PortableCaller caller){
		return new AsyncMethodTemplate(new ThreadAsyncInvoker(caller));
	}
}
