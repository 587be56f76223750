/*
 * Loads a class by name, creates an instance through its no-argument constructor when it can, and
 * calls the named method through ClassUtils, using parameter types taken from the arguments.
 */
package com.ixvavia.platform.component.scheduler.impl.base;

import com.ixvavia.platform.component.common.utils.ClassUtils;

/**
 * Method类型任务执行包装器
 * 
 */
public class MethodInvokerHelper {

	public static Object invoke(String clazzName, String methodName, Object[] args) throws Throwable {
		ClassLoader defaultClassLoader = MethodInvokerHelper.class.getClassLoader();
		Class clazz = null;
		// The class is looked up with Class.forName, then with this helper's own loader, then with
		// the thread's context loader; a failure at the last step reaches the caller.
		try {
			clazz = Class.forName(clazzName);
		} catch (Throwable e) {
			try {
				clazz = defaultClassLoader.loadClass(clazzName);
			} catch (Throwable e1) {
				// 最后一次尝试使用当前线程classloader
				defaultClassLoader = Thread.currentThread().getContextClassLoader();
				clazz = defaultClassLoader.loadClass(clazzName);
			}
		}
		// While the method runs, the loader that found the class serves as the thread context
		// loader, and the previous loader is restored in finally even if the call throws.
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		// 使用线程TCCL
		try {
			Thread.currentThread().setContextClassLoader(defaultClassLoader);
			Object target = null;
			// If construction fails, target stays null and is still passed to ClassUtils.
			try {
				// 先尝试无参数创建
				target = clazz.newInstance();
			} catch (Throwable e) {
				// 忽略
			}
			Class[] parameterTypes = null;
			// Types are the runtime classes of the arguments, so {"a", 5} gives {String, Integer};
			// null args leave the type array null.
			if (args != null) {
				parameterTypes = new Class[args.length];
				for (int i = 0; i < args.length; i++) {
					parameterTypes[i] = args[i].getClass();
				}
			}
			return ClassUtils.invokeMethod(target, methodName, parameterTypes, args);
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
	}

}
