/*
 * Creates instances of a service class through a CGLIB subclass that logs the elapsed time of each
 * method annotated with Action, while other methods run unchanged. The generated class is cached
 * in ProxyRepository under the system module name and the class name. Callbacks are bound per
 * instance just before construction. Failures inside an intercepted method are wrapped in
 * FrameworkException.
 */
package com.ixvavia.platform.component.mvc.service.internal;

import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;
import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.exception.FrameworkException;
import com.ixvavia.platform.component.mvc.module.SystemModule;
import com.ixvavia.platform.component.mvc.repository.ProxyRepository;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

public class ServiceProxy {
	
	private Logger logger = LoggerFactory.getLogger(ServiceProxy.class);
	private Class targetClass;

	public ServiceProxy(Class targetClass) {
		this.targetClass = targetClass;
	}

	public Object getProxy() {
		validate();
		return getProxyInternal();
	}

	
	/**
	 * CGLIB cannot subclass a final class, and non-public classes are refused as well.
	 */
	private void validate() {
		if (Modifier.isFinal(targetClass.getModifiers()))
			throw new FrameworkException(
					"Enhance proxy not support final class :"
							+ targetClass.getName());

		if (!Modifier.isPublic(targetClass.getModifiers()))
			throw new FrameworkException(
					"Enhance proxy not support private/protected class :"
							+ targetClass.getName());
	}

	private Object getProxyInternal() {
		Class proxyClass = ProxyRepository.getProxy(SystemModule.name,
				targetClass.getName());
		if (proxyClass == null) {
			Enhancer enhancer = new Enhancer();
			enhancer.setSuperclass(targetClass);
			enhancer.setCallbackTypes(new Class[] {
					TimingInterceptor.class, NoOp.class });
			enhancer.setCallbackFilter(new ActionCallbackFilter());
			proxyClass = enhancer.createClass();
			ProxyRepository.registerProxy(SystemModule.name,
					targetClass.getName(), proxyClass);
		}

		// Callback order must match the callback types and the filter indices, with 0 for the
		// timing interceptor and 1 for NoOp; they apply to the instance constructed next on this
		// thread.
		Enhancer.registerCallbacks(proxyClass, new Callback[] {
				new TimingInterceptor(), NoOp.INSTANCE });
		try {
			// Needs a no-argument constructor reachable through reflection; any instantiation
			// error becomes a FrameworkException.
			return proxyClass.newInstance();
		} catch (Exception e) {
			throw new FrameworkException("Create instance error!", e);
		} finally {
			Enhancer.registerStaticCallbacks(proxyClass, null);
		}
	}

	class ActionCallbackFilter implements CallbackFilter {

		public int accept(Method method) {
			if (method.isAnnotationPresent(Action.class))
				return 0;
			else
				return 1;
		}
	}

	class TimingInterceptor implements MethodInterceptor {

		public Object intercept(Object object, Method method, Object[] args,
				MethodProxy proxy) throws Throwable {
			try {
				// Time is logged only when the call returns normally; an Exception skips the log
				// and is wrapped with the method name, while Errors propagate as thrown.
				long startTime = System.currentTimeMillis();
				Object result = proxy.invokeSuper(object, args);
				logger.info("Execute "
						+ method.getDeclaringClass().getSimpleName() + "#"
						+ method.getName() + " cost time :"
						+ (System.currentTimeMillis() - startTime) 
						+ " ms");
				return result;
			} catch (Exception e) {
				throw FrameworkException.buildException("调用方法"
						+ method.getName() + "错误", e);
			}
		}
	}
}
