/*
 * Builds a PortableInput from a target class, instance or class name, a method name, optional
 * parameter types and arguments, then hands it to an AsyncInvoker and returns the invoker's
 * handle. Each overload without a callback passes the shared no-op callback. Each overload without
 * parameter types passes null types. Every path ends in callMethod(PortableInput, AsyncCallback),
 * so the invoker alone decides where and how the call runs.
 */
package com.ixvavia.platform.component.common.async;

import com.ixvavia.platform.component.common.async.method.PortableInput;

/**
 * 异步调用实现模版类.<br>
 * 如果需要进行异步调用,需要通过实例化本类进行方法调用,具体执行方式由构造时传入的执行器决定.<br>
 * 
 * 本类实例化方法调用后会马上返回,通过在方法调用时传入回调类来实现调用完成后执行回调函数.<br>
 * 方法调用返回一个句柄,可以通过该对象判断方法是否已完成,及获取返回值或异常信息.<br>
 * 
 * <pre>
 *		单个类名+方法名异步调用：
 *		AsyncMethodTemplate template; 
 *		AsyncHandler handler = template.callMethod(...);
 *		……do something……
 *		handler.getObject();
 *
 * </pre>
 */
public class AsyncMethodTemplate {
	
	protected AsyncInvoker _invoker;
	
	/**
	 * The constructor is protected, so same-package code such as the factories, or subclasses,
	 * supply the invoker.
	 */
	protected AsyncMethodTemplate(AsyncInvoker invoker) {
		_invoker = invoker;
	}
	
	public AsyncHandler callMethod(Class targetClass,String methodName,Object[] args){
		return this.callMethod(targetClass, methodName, args, AsyncCallback.NullAsynCallback.INSTANCE);
	}
	
	public AsyncHandler callMethod(Class targetClass,String methodName,Object[] args,AsyncCallback callback){
		return this.callMethod(targetClass, methodName,null,args,callback);
	}
	
	public AsyncHandler callMethod(Class targetClass,String methodName,Class[] paramTypes,Object[] args){
		return this.callMethod(targetClass, methodName,paramTypes,args, AsyncCallback.NullAsynCallback.INSTANCE);
	}
	
	/**
	 * Only the target class is set here, while the instance and class-name overloads below each
	 * use their own setter instead.
	 */
	public AsyncHandler callMethod(Class targetClass,String methodName,Class[] paramTypes,Object[] args,AsyncCallback callback){
		PortableInput in = new PortableInput.DefaultImpl();
		in.setTargetClass(targetClass);
		in.setMethodName(methodName);
		// A null paramTypes, as the shorter overloads pass it, is forwarded unchanged in the
		// input.
		in.setParamTypes(paramTypes);
		in.setArguments(args);
		return this.callMethod(in, callback);
	}

	/**调用目标对象的指定名称的方法,不使用回调*/
	public AsyncHandler callMethod(Object target,String methodName,Object[] args){
		return this.callMethod(target, methodName, args, AsyncCallback.NullAsynCallback.INSTANCE);
	}
	
	public AsyncHandler callMethod(Object target,String methodName,Object[] args,AsyncCallback callback){
		return this.callMethod(target, methodName, null,args, callback);
	}
	
	public AsyncHandler callMethod(Object target,String methodName,Class[] paramTypes,Object[] args){
		return this.callMethod(target, methodName,paramTypes, args, AsyncCallback.NullAsynCallback.INSTANCE);
	}
	
	public AsyncHandler callMethod(Object target,String methodName,Class[] paramTypes,Object[] args,AsyncCallback callback){
		PortableInput in = new PortableInput.DefaultImpl();
		in.setTarget(target);
		in.setMethodName(methodName);
		in.setParamTypes(paramTypes);
		in.setArguments(args);
		return this.callMethod(in, callback);
	}	
	
	public AsyncHandler callMethod(String targetClassName,String methodName,Object[] args){
		return this.callMethod(targetClassName, methodName, args, AsyncCallback.NullAsynCallback.INSTANCE);
	}
	
	public AsyncHandler callMethod(String targetClassName,String methodName,Object[] args,AsyncCallback callback){
		return this.callMethod(targetClassName, methodName, null,args, callback);
	}
	
	public AsyncHandler callMethod(String targetClassName,String methodName,Class[] paramTypes,Object[] args){
		return this.callMethod(targetClassName, methodName,paramTypes, args, AsyncCallback.NullAsynCallback.INSTANCE);
	}
	
	public AsyncHandler callMethod(String targetClassName,String methodName,Class[] paramTypes,Object[] args,AsyncCallback callback){
		PortableInput in = new PortableInput.DefaultImpl();
		// Here the target is named only by a string, so any class lookup is left to the invoker's
		// caller.
		in.setTargetClassName(targetClassName);
		in.setMethodName(methodName);
		in.setParamTypes(paramTypes);
		in.setArguments(args);
		return this.callMethod(in, callback);
	}	

	
	
	public AsyncHandler callMethod(PortableInput input){
		return callMethod(input,AsyncCallback.NullAsynCallback.INSTANCE);
	}
	
	/**
	 * The callback is passed through as given, so a null reaches the invoker, and
	 * ThreadAsyncInvoker, for one, replaces it with the no-op instance.
	 */
	public AsyncHandler callMethod(PortableInput input,AsyncCallback callback){
		return _invoker.call(input,callback);
	}
}
