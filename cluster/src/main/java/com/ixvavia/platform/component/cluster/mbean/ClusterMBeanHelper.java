/*
 * Finds the cluster notifier MBeans on another server and returns them as
 * ClusterMessageConsumerMBean proxies. Both lookups connect over RMI JMX using this server's JMX
 * credentials from ServerContext. They then resolve ObjectNames from a template under the
 * management type and wrap each name with MBeanServerAccessor. Connection and lookup failures give
 * null instead of an exception, so callers must check for null.
 */
package com.ixvavia.platform.component.cluster.mbean;

import com.ixvavia.platform.component.cluster.ServerContext;
import com.ixvavia.platform.component.cluster.managent.JmxServiceUrlHelper;
import com.ixvavia.platform.component.cluster.managent.MBeanServerAccessor;
import com.ixvavia.platform.component.cluster.managent.MBeanServerFactory;
import com.ixvavia.platform.component.cluster.managent.ObjectNameFactory;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/** 
 * <p>Description: [ClusterMBeanHelper]</p>
 */

public class ClusterMBeanHelper {

	/**
	 * 集群通信通知MBean名称
	 */
	private static final String CLUSTER_NOTIFY_MBEAN_NAME = "ClusterNotifierMBean";  
	
	/**
	 * Connects with this server's own JMX user, as MBeanFactory does: members share one JMX user.
	 */
	private static MBeanServerConnection getMBeanServer(String ip, int port) {
		return MBeanServerFactory.getMBeanServer(JmxServiceUrlHelper.buildServiceUrl(
				JmxServiceUrlHelper.RMI_SERVICE_PROTOCOL, ip, port, null),
				ServerContext.getInstance().getJmxUsername(),
				ServerContext.getInstance().getJmxPassword(), null, null);
	}

	/**
	 * 获取集群托管对象
	 * @param ip
	 * @param port
	 * @param appName
	 * @return 
	 *
	 */
	public static ClusterMessageConsumerMBean retrieveMBean(String ip, int port, String appName) {

		MBeanServerConnection mbsc = null;
		try {
			// Any connection failure, e.g. an unreachable port or rejected credentials, ends the
			// lookup with null.
			mbsc = getMBeanServer(ip, port);
		} catch (Throwable e) {
			return null;
		}
		ObjectName objectNameTemplate = ObjectNameFactory.buildObjectName(
				ObjectNameFactory.MANAGEMENT_TYPE, appName,
				CLUSTER_NOTIFY_MBEAN_NAME);
		ObjectName objectName = null;
		try {
			// The template is resolved against the live server; a null result means no matching
			// bean, and that is returned as null.
			objectName = ObjectNameFactory.findObjectName(mbsc, objectNameTemplate);
		} catch (Throwable e1) {
			return null;
		}
		if (objectName == null) {
			return null;
		}
		ClusterMessageConsumerMBean mbean = null;
		try {
			mbean = MBeanServerAccessor.newProxyInstance(mbsc, objectName,
					ClusterMessageConsumerMBean.class);
		} catch (Throwable e) {
			return null;
		}
		return mbean;
	}
	
	/**
	 * 获取集群托管对象集合
	 * @param ip
	 * @param port
	 * @return 
	 *
	 */
	public static List<ClusterMessageConsumerMBean> retrieveMBeans(String ip, int port){
		MBeanServerConnection mbsc = null;
		try {	
			mbsc = getMBeanServer(ip, port);
		} catch (Throwable e) {
			return null;
		}
		// The app name is null and an extra true argument is passed, and the result goes to
		// findObjectNames, which may return several names.
		ObjectName objectNameTemplate = ObjectNameFactory.buildObjectName(
				ObjectNameFactory.MANAGEMENT_TYPE, null,
				CLUSTER_NOTIFY_MBEAN_NAME,true);
		ObjectName[] objectNames = null;
		try {
			objectNames = ObjectNameFactory.findObjectNames(mbsc, objectNameTemplate);
		} catch (Throwable e1) {
			return null;
		}
		// An empty match gives null, not an empty list.
		if(objectNames == null || objectNames.length == 0){
			return null;
		}
		ArrayList<ClusterMessageConsumerMBean> mbeans = new ArrayList<ClusterMessageConsumerMBean>();
		for(int i = 0; i < objectNames.length; i++){
			try {
				mbeans.add(MBeanServerAccessor.newProxyInstance(mbsc, objectNames[i],
						ClusterMessageConsumerMBean.class));
			} catch (Throwable e) {
				// A name whose proxy cannot be built is skipped, so the list can be shorter than
				// the names found, or even empty.
				continue;
			}
		}
		return mbeans;
	}
}
