package com.ixvavia.platform.example;

import com.alibaba.dubbo.common.utils.NetUtils;

import java.lang.reflect.Field;
import java.net.InetAddress;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Keeps Dubbo's calls and the JMX stubs on 127.0.0.1: Dubbo 2.6 turns a 127.0.0.1 provider URL into
 * the machine's first non-loopback address (NetUtils.filterLocalHost), so its local address is set
 * to loopback, and RMI names 127.0.0.1, before the framework starts.
 */
public class LoopbackListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent event) {
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		}
		try {
			Field localAddress = NetUtils.class.getDeclaredField("LOCAL_ADDRESS");
			localAddress.setAccessible(true);
			localAddress.set(null, InetAddress.getByName("127.0.0.1"));
		} catch (Exception e) {
			throw new IllegalStateException("Can't keep Dubbo on 127.0.0.1", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
	}
}
