/*
 * Creates dynamic proxies that forward interface calls to an MBean through an
 * MBeanServerConnection. The overloads all narrow to one. String names are parsed into
 * ObjectNames, and a missing connection defaults to the local MBean server from
 * MBeanServerFactory. The last overload builds the proxy through the nested handler class. Parse
 * failures and proxy-creation failures, including a name that is not registered, surface as
 * ManagementRuntimeException.
 */
package com.ixvavia.platform.component.cluster.managent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationEmitter;
import javax.management.ObjectName;

/**
 * Jmx客户端生成远程Mean代理工厂
 * 
 * 
 */
public class MBeanServerAccessor {
	/**
	 * 生成远程Mean代理
	 * 
	 * @param beanName
	 *            BeanName
	 * @param proxyInterface
	 *            proxyInterface
	 * @return 远程Mean代理
	 * @throws ManagementRuntimeException
	 *             运行异常
	 */
	public static <E> E newProxyInstance(String beanName,
			Class<E> proxyInterface) throws ManagementRuntimeException {
		try {
			return newProxyInstance(ObjectName.getInstance(beanName),
					proxyInterface);
		} catch (MalformedObjectNameException e) {
			throw new ManagementRuntimeException(
					"[BeanName={0}] form is wrong!", new Object[] { beanName },
					e);
		}
	}

	/**
	 * 生成远程Mean代理
	 * 
	 * @param objectName
	 *            ObjectName
	 * @param proxyInterface
	 *            proxyInterface
	 * @return 远程Mean代理
	 * @throws ManagementRuntimeException
	 *             运行异常
	 */
	public static <E> E newProxyInstance(ObjectName objectName,
			Class<E> proxyInterface) throws ManagementRuntimeException {
		return newProxyInstance(MBeanServerFactory.getMBeanServer(),
				objectName, proxyInterface);
	}

	/**
	 * 生成远程Mean代理
	 * 
	 * @param mbs
	 *            MBeanServerConnection
	 * @param beanName
	 *            BeanName
	 * @param proxyInterface
	 *            proxyInterface
	 * @return 远程Mean代理
	 * @throws ManagementRuntimeException
	 *             运行异常
	 */
	public static <E> E newProxyInstance(MBeanServerConnection mbs,
			String beanName, Class<E> proxyInterface) {
		try {
			return MBeanServerAccessor.newProxyInstance(mbs,
					ObjectName.getInstance(beanName), proxyInterface);
		} catch (MalformedObjectNameException e) {
			throw new ManagementRuntimeException(
					"[BeanName={0}] form is wrong!", new Object[] { beanName },
					e);
		}
	}

	/**
	 * 生成远程Mean代理
	 * 
	 * @param mbs
	 *            MBeanServerConnection
	 * @param objectName
	 *            ObjectName
	 * @param proxyInterface
	 *            proxyInterface
	 * @return 代理实例
	 * @throws ManagementRuntimeException
	 *             运行异常
	 */
	public static <E> E newProxyInstance(MBeanServerConnection mbs,
			ObjectName objectName, Class<E> proxyInterface) {
		try {
			// Passing true makes every proxy from this class also implement NotificationEmitter,
			// so callers can cast it to add notification listeners.
			return (E) SubMBeanServerInvocationHandler.createProxyInstance(mbs,
					objectName, proxyInterface, true);
		} catch (Exception e) {
			throw new ManagementRuntimeException("[BeanName={0}] new proxy instance error!", new Object[]{objectName}, e);
		}
	}

	private static class SubMBeanServerInvocationHandler extends
			MBeanServerInvocationHandler {
		private static final long serialVersionUID = -8209787363622193120L;

		public SubMBeanServerInvocationHandler(MBeanServerConnection connection,
				ObjectName objectName) {
			super(connection, objectName);
		}

		static Object createProxyInstance(MBeanServerConnection connection,
				ObjectName objectName, Class interfaceClass,
				boolean notificationBroadcaster) throws Exception {
			// Registration is checked before the proxy is built, so an unknown name fails now with
			// InstanceNotFoundException rather than on the first forwarded call.
			if (!connection.isRegistered(objectName)) {
				throw new InstanceNotFoundException(
						"[objectName=" + objectName.toString()
 + "] is not register!");
			}
			InvocationHandler handler = new SubMBeanServerInvocationHandler(
					connection, objectName);
			final Class[] interfaces;
			if (notificationBroadcaster) {
				interfaces = new Class[] { interfaceClass,
						NotificationEmitter.class };
			} else {
				interfaces = new Class[] { interfaceClass };
			}
			// The proxy class is defined in the class loader of the requested interface.
			return Proxy.newProxyInstance(interfaceClass
					.getClassLoader(), interfaces, handler);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// Every call goes to the MBean first. Only when that call throws do hashCode, equals
			// and toString fall back to local answers, so a proxy can still sit in collections or
			// be logged while its MBean is unreachable or lacks those operations.
			try {
				return super.invoke(proxy, method, args);
			} catch (Throwable t) {
				String methodName = method.getName();
				if (methodName.equals("hashCode")
						&& method.getParameterTypes().length == 0) {
					return this.hashCode();
				} else if (methodName.equals("equals")
						&& method.getParameterTypes().length == 1) {
					// In this fallback, equals is identity: it is true only when the argument is
					// this same proxy object.
					return (proxy == ((args.length == 0) ? null : args[0]));
				} else if (methodName.equals("toString")
						&& method.getParameterTypes().length == 0) {
					return this.toString();
				} else {
					// A failure in any other method is rethrown unchanged.
					throw t;
				}
			}
		}
	}
}
