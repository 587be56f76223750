/*
 * Builds typed proxies for MBeans on a remote JMX server. Each getApplicationMBean overload fills
 * in defaults and calls getMBean. getMBean forms an RMI service URL from the ip and port, connects
 * through MBeanServerFactory, and builds an ObjectName from the type, app name, contribution name
 * and MBean name. It then picks a proxy interface and wraps the name with
 * MBeanServerAccessor.newProxyInstance.
 */
package com.ixvavia.platform.component.cluster.mbean;

import com.ixvavia.platform.component.cluster.managent.JmxServiceUrlHelper;
import com.ixvavia.platform.component.cluster.managent.MBeanServerAccessor;
import com.ixvavia.platform.component.cluster.managent.MBeanServerFactory;
import com.ixvavia.platform.component.cluster.managent.ObjectNameFactory;

import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/** 
 * <p>Description: [应用托管助手]</p>
 */

public class ApplicationHelper {

	public static ApplicationMBean getApplicationMBean(String ip, int port,
			String username, String password, String appName) throws Throwable {

		return ApplicationHelper.<ApplicationMBean> getMBean(null, ip, port,
				username, password, appName, null, "ApplicationManagementMBean",
				ObjectNameFactory.MANAGEMENT_TYPE);
	}

	/**
	 * 获取应用托管代理对象
	 * @param ip 应用IP
	 * @param port 应用端口
	 * @param appName 应用名
	 * @return
	 * @throws Throwable
	 *
	 */
	public static ApplicationMBean getApplicationMBean(String ip, int port,
			String appName) throws Throwable {

		return ApplicationHelper.<ApplicationMBean> getMBean(null, ip, port,
				null, null, appName, null, "ApplicationManagementMBean",
				ObjectNameFactory.MANAGEMENT_TYPE);
	}

	public static ApplicationMBean getApplicationMBean(ClassLoader classLoader,
			String ip, int port, String appName) throws Throwable {

		return ApplicationHelper.<ApplicationMBean> getMBean(classLoader, ip,
				port, null, null, appName, null, "ApplicationManagementMBean",
				ObjectNameFactory.MANAGEMENT_TYPE);
	}

	public static <T> T getMBean(ClassLoader classLoader, String ip, int port,
			String userName, String password, String appName,
			String contributionName, String mbeanName, String mbeanType)
			throws Throwable {
		// A null class loader falls back to the one that loaded ApplicationHelper; the chosen
		// loader is used both for the connection and for resolving the proxy interface.
		ClassLoader defaultClassLoader = classLoader == null ? ApplicationHelper.class
				.getClassLoader() : classLoader;

		String url = JmxServiceUrlHelper.buildServiceUrl(JmxServiceUrlHelper.RMI_SERVICE_PROTOCOL, ip, port, null);
		MBeanServerConnection mbs = MBeanServerFactory.getMBeanServer(url,
				userName, password, defaultClassLoader, null);
		ObjectName objName = ObjectNameFactory.buildObjectName(mbeanType,
				appName, contributionName, mbeanName);
		Class mbeanClass = null;
		// The interface is resolved only when the query matches exactly one MBean; with zero or
		// several matches, mbeanClass stays null and is still passed to newProxyInstance.
		Set mbeans = mbs.queryMBeans(objName, null);
		if (mbeans != null && mbeans.size() == 1) {
			ObjectInstance mbeanInstance = (ObjectInstance) mbeans.iterator()
					.next();
			String className = mbeanInstance.getClassName();

			try {
				// Tries the conventional interface name first, e.g. class com.x.Application gives
				// com.x.ApplicationMBean; if that fails, it loads the class itself and, for a
				// concrete class, uses its first declared interface.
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

		// The cast is unchecked, so a wrong T shows up only when the caller uses the result.
		return (T) MBeanServerAccessor.newProxyInstance(mbs, objName,
				mbeanClass);
	}

}
