/*
 * Pairs a Future with the PortableResult written by the submitted task. The getters block on the
 * future, then return the whole PortableResult rather than its value. That result is null when the
 * caller threw.
 */
package com.ixvavia.platform.component.common.async;

import com.ixvavia.platform.component.common.async.method.PortableResult;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 线程池异步调用所返回的句柄对象,本对象可以查询异步调用的执行状态或者获得方法调用的返回值及异常信息.
 */
public class ThreadAsyncHandler implements AsyncHandler{
	
	private Future<?> future;
	private PortableResult<?> result;
	
	public void setFuture(Future<?> future){
		this.future = future;
	}

	public void setResult(PortableResult<?> result) {
		this.result = result; 
	}

	/**
	 * The get() call is only used to wait, so a task failure surfaces as ExecutionException and
	 * otherwise the stored result is returned.
	 */
	public Object getObject() throws Exception{
		future.get();
		return result;
	}

	public Object getObject(long timeout) throws TimeoutException,Exception {
		future.get(timeout,TimeUnit.MILLISECONDS);
		return result;
	}

	public boolean isCompleted() {
		return future.isDone();
	}

	public void cancel() {
		future.cancel(true);
	}
}
