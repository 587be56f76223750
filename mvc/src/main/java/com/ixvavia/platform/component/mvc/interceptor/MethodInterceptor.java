/*
 * Declares three hooks, each given the target object and reflected method, plus either call
 * arguments or the thrown exception.
 */
package com.ixvavia.platform.component.mvc.interceptor;

import java.lang.reflect.Method;

public interface MethodInterceptor {

	public void doBefore(Object source, Method method, Object[] args);
	public void doAfter(Object source, Method method, Object[] args);
	public void doException(Object source, Method method, Exception ex);
	
}
