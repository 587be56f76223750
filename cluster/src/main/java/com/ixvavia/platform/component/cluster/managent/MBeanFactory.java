/*
 * Builds a typed client proxy for one MBean on a remote JMX server. It opens an RMI connection
 * through MBeanServerFactory and builds the ObjectName from the type, application and bean name.
 * It then queries the server for the MBean's class, loads a matching interface locally, and passes
 * all three to MBeanServerAccessor to create the proxy.
 */
package com.ixvavia.platform.component.cluster.managent;

import com.ixvavia.platform.component.cluster.ServerContext;

import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class MBeanFactory {
	public static <T> T getMBean(String ip, int port, String appName,
			String mbeanName, String mbeanType) {
		// Credentials come from the shared ServerContext; any failure, checked or not, is rethrown
		// as a RuntimeException.
		String username = ServerContext.getInstance().getJmxUsername();
		String password = ServerContext.getInstance().getJmxPassword();
		try {
			return getMBean(MBeanFactory.class.getClassLoader(), ip, port,
					username, password, appName, mbeanName, mbeanType);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> T getMBean(ClassLoader classLoader, String ip, int port,
			String userName, String password, String appName, String mbeanName,
			String mbeanType) throws Throwable {
		ClassLoader defaultClassLoader = (classLoader == null) ? MBeanFactory.class
				.getClassLoader() : classLoader;
		String url = JmxServiceUrlHelper.buildServiceUrl(JmxServiceUrlHelper.RMI_SERVICE_PROTOCOL, ip, port, null);
		final MBeanServerConnection mbs = MBeanServerFactory
				.getMBeanServer(url, userName, password, defaultClassLoader,
						null);
		ObjectName objName = ObjectNameFactory.buildObjectName(mbeanType,
				appName, null, mbeanName);
		Class mbeanClass = null;
		Set mbeans = mbs.queryMBeans(objName, null);
		if ((mbeans != null) && (mbeans.size() == 1)) {
			ObjectInstance mbeanInstance = (ObjectInstance) mbeans.iterator()
					.next();
			String className = mbeanInstance.getClassName();
			try {
				// Standard MBean naming is tried first, so a class com.x.Foo leads to loading
				// com.x.FooMBean; if that fails, the class itself is loaded and, when it is not an
				// interface, its first implemented interface is used.
				mbeanClass = defaultClassLoader.loadClass(className + "MBean");
			} catch (Throwable e) {
				mbeanClass = defaultClassLoader.loadClass(className);
				if (!mbeanClass.isInterface()) {
					Class[] interfaces = mbeanClass.getInterfaces();
					if (interfaces.length > 0) {
						mbeanClass = interfaces[0];
					}
				}
			}
		}
		return (T) MBeanServerAccessor.newProxyInstance(mbs, objName,
				mbeanClass);
	}

}
