/*
 * Runs each call on the executor from ExecutorServiceCache. The call method creates a handler,
 * submits a task that invokes the PortableCaller, stores its result in the handler and fires the
 * callback, then attaches the Future and returns the handler. The callback runs on the worker
 * thread, not on the thread that called.
 */
package com.ixvavia.platform.component.common.async;

import com.ixvavia.platform.component.common.async.method.PortableCaller;
import com.ixvavia.platform.component.common.async.method.PortableInput;
import com.ixvavia.platform.component.common.async.method.PortableResult;

import java.util.concurrent.Future;

/**
 * 基于线程池的异步调用执行器.<br>
 * 方法调用后会马上返回,通过在方法调用时传入回调类来实现调用完成后执行回调函数.<br>
 * <pre>
 * 例：
 * AsyncMethodTemplate template; 
 * AsyncHandler handler = template.callMethod(...);
 * 
 * private class Callback implements AsyncCallback{
 *		private int id;
 *		public Callback(int id){
 *			this.id = id;
 *		}
 *		
 *		public void doCallBack(Object value,Throwable e){
 *			if (e!=null){
 *				e.printStackTrace();
 *			}
 *			log.info("异步调用"+this.id+"已结束！返回值为:"+value);
 *		}
 * }
 *
 * </pre>
 */
public class ThreadAsyncInvoker implements AsyncInvoker{
	
	private final PortableCaller _caller;
	
	public ThreadAsyncInvoker(PortableCaller caller){
		_caller = caller;
	}

	public AsyncHandler call(final PortableInput input,final AsyncCallback callback){
		// A null callback becomes the no-op instance, so the task can call it without checking.
		final AsyncCallback _callback = (callback!=null)?callback:AsyncCallback.NullAsynCallback.INSTANCE;
		final ThreadAsyncHandler handler = new ThreadAsyncHandler(); //返回句柄
		
		Object[] args = input.getArguments();
		if(args==null){
			args = new Object[0];
		}
		Future<?> future = ExecutorServiceCache.getExecutorService().submit(new Runnable(){
			public void run(){
				PortableResult<?> result = null;
				Throwable e = null;
				Object value = null;
				try{
					result = _caller.call(input);
				}catch(Throwable t){
					e = t;
					System.out.println(new StringBuilder("Thread asyn call occur error!").append(t.getMessage()).toString());
				}finally{
					// This runs in finally so the result is stored and the callback fires even
					// when the caller throws, in which case result stays null and the callback
					// gets (null, t).
					handler.setResult(result);
					if (result!=null){
						value = result.value();
						// A returned result carries its own outcome, for example a value with a
						// null exception on success.
						e = result.getException();
						if (e!=null){
							System.out.println(new StringBuilder("Error in ThreadAsynInvoker.call(),message:").append(e.getMessage()).toString());
						}
					}
					// Callback failures are caught and printed so they cannot escape the task.
					try{
						_callback.doCallBack(value, e);
					}catch(Throwable t){
						System.out.println(new StringBuilder("Thread asyn call back occur error!").append(t.getMessage()).toString());
					}
				}	
			}
		});
		// The task never touches the future field, so setting it after submit still leaves the
		// handler complete before anyone receives it.
		handler.setFuture(future);
		return handler;
	}
}
