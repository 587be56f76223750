package com.ixvavia.platform.component.cluster.managent.impl;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

/**
 * Forwards proxy calls to an MBean through an MBeanServerConnection: the JDK's
 * MBeanServerInvocationHandler (getters and setters become attributes, other methods operations).
 */
public class MBeanServerInvocationHandlerFromJdk extends MBeanServerInvocationHandler {

	public MBeanServerInvocationHandlerFromJdk(MBeanServerConnection connection, ObjectName objectName) {
		super(connection, objectName);
	}
}
