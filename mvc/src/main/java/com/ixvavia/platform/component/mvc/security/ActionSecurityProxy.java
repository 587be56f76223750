/*
 * Creates instances of an action class through a CGLIB subclass, so that each method annotated
 * with Action first passes a permission check for the current user, request URI and action. The
 * generated class is cached in ProxyRepository per module name and class name. Each call binds a
 * fresh interceptor that carries this object's user and request, so one shared class serves many
 * requests. The check asks the default AccessControlHandler extension. A refusal surfaces as
 * SecurityAccessException, and other failures are wrapped in FrameworkException.
 */
package com.ixvavia.platform.component.mvc.security;

import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.common.module.Module;
import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;
import com.ixvavia.platform.component.mvc.Messages;
import com.ixvavia.platform.component.mvc.User;
import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.context.WebRequestContext;
import com.ixvavia.platform.component.mvc.exception.FrameworkException;
import com.ixvavia.platform.component.mvc.framework.AnnotationHelper;
import com.ixvavia.platform.component.mvc.repository.ProxyRepository;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

public class ActionSecurityProxy {
	private Logger logger = LoggerFactory.getLogger(ActionSecurityProxy.class);
	private Class targetClass;
	private WebRequestContext request;
	private Module module;
	private User user;

	/**
	 * Captures the request context that the interceptor reads when an intercepted method is
	 * called.
	 */
	public ActionSecurityProxy(Module module, Class targetClass,
			WebRequestContext request, User user) {
		this.module = module;
		this.targetClass = targetClass;
		this.request = request;
		this.user = user;
	}

	public Object getProxy() {
		validate();
		return getProxyInternal();
	}

	/**
	 * CGLIB builds a subclass, so a final class cannot be extended; any non-public class is also
	 * rejected here, including package-private ones.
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
		Class proxyClass = ProxyRepository.getProxy(module.getName(),
				targetClass.getName());
		if (proxyClass == null) {
			Enhancer enhancer = new Enhancer();
			enhancer.setSuperclass(targetClass);
			enhancer.setCallbackTypes(new Class[] {
					AccessControlInterceptor.class, NoOp.class });
			// The filter returns callback indices: 0 selects the access interceptor for Action
			// methods, and 1 selects NoOp for every other method.
			enhancer.setCallbackFilter(new ActionCallbackFilter());
			proxyClass = enhancer.createClass();
			ProxyRepository.registerProxy(module.getName(),
					targetClass.getName(), proxyClass);
		}

		// Callbacks bind to the instance constructed next on this thread, in the same order as the
		// callback types; a new interceptor is passed on each call so the cached class uses this
		// object's user and request, not an earlier one's.
		Enhancer.registerCallbacks(proxyClass, new Callback[] {
				new AccessControlInterceptor(), NoOp.INSTANCE });
		try {
			return AnnotationHelper.newInstance(proxyClass);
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

	class AccessControlInterceptor implements MethodInterceptor {

		/**
		 * A SecurityAccessException is rethrown unchanged so a refusal keeps its type; any other
		 * Exception from the check or the target method is wrapped with the method name, and
		 * Errors pass through as thrown.
		 */
		public Object intercept(Object object, Method method, Object[] args,
				MethodProxy proxy) throws Throwable {
			try {
				balk();
				return proxy.invokeSuper(object, args);
			} catch (SecurityAccessException se) {
				throw se;
			} catch (Exception e) {
				throw FrameworkException.buildException("调用方法"
						+ method.getName() + "错误", e);
			}
		}

		public void balk() throws Exception {
			// With no logged-in user the check is skipped and the call proceeds, with only a log
			// line.
			if (user == null) {
				logger.info("User is null");
				return;
			}

			boolean permitted = checkAccess(user,
					request.getRequestMappingURI(), request.getAction());
			if (permitted)
				return;
			throw new SecurityAccessException(
					Messages.getMessage(Messages.MESSAGE_ID_REFUSE_ACCESS));
		}

		public boolean checkAccess(User user, String mappingUri, String action)
				throws Exception {
			logger.info("Check Permission：userId=" + user.getUserId()
					+ " mappingUri=" + mappingUri + " action=" + action);
			// A null default extension means access is refused, not allowed.
			AccessControlHandler controller = ExtensionLoader.getExtensionLoader(AccessControlHandler.class).getDefaultExtension();
			if(controller != null)
				return controller.checkPermission(user, mappingUri, action);
			else
				return false;
		}
	}
}
