package com.ixvavia.platform.component.common.async;

import com.ixvavia.platform.component.common.async.method.PortableInput;

/**
 * 异步调用执行器<br>
 * 实现异步调用机制<br>
 * 
 * {@link AsyncHandler}
 * {@link AsyncCallback}
 */
public interface AsyncInvoker {
	/**
	 * Starts the call described by in and returns a handle without waiting for it.
	 */
	AsyncHandler call(PortableInput in, AsyncCallback callback);
}
