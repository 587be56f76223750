/*
 * Hands out MBeanServerConnections: either the local in-process server or a remote one reached
 * through a JMXConnector. Remote connectors are cached by an id built from the URL and
 * credentials, and are reused while they still answer. Each returned connection is also mapped
 * back to its connector, so closeJmxMBeanServerConnection can close it and drop both cache
 * entries. One fair write lock serializes remote lookups, which also covers the process-wide
 * NamingManager change made while connecting.
 */
package com.ixvavia.platform.component.cluster.managent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactoryBuilder;

public class MBeanServerFactory {

	/**
	 * Maps each connection id to its connector for reuse; the second map goes from each handed-out
	 * connection to its connector and is used when closing.
	 */
	private static Map<String, JMXConnector> remoteConnectorCache = new ConcurrentHashMap<String, JMXConnector>();
	private static Map<MBeanServerConnection, JMXConnector> remoteMBeanServerConnectorCache = new ConcurrentHashMap<MBeanServerConnection, JMXConnector>();

	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock(
			true);
	private static ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

	public static MBeanServerConnection getMBeanServer() {
		return LocalMBeanServerFactory.getLocalMBeanServer();
	}

	/**
	 * Connects over RMI with no credentials, no extra environment, and the thread's context class
	 * loader.
	 */
	public static MBeanServerConnection getMBeanServer(String host, int port) throws ManagementRuntimeException {
		return getMBeanServer(host, port, null);
	}
	public static MBeanServerConnection getMBeanServer(String host, int port, ClassLoader defaultClassLoader) throws ManagementRuntimeException {
		
		return getMBeanServer(JmxServiceUrlHelper.buildServiceUrl(
				JmxServiceUrlHelper.RMI_SERVICE_PROTOCOL, host, port,
				null), null, null, defaultClassLoader, null);
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static MBeanServerConnection getMBeanServer(String url,
			String userName, String password, ClassLoader defaultClassLoader,
			Map<String,Object> env) throws ManagementRuntimeException {
		writeLock.lock();

		JMXConnector remoteConnect = null;
		Field factoryBuilderField = null;
		Object factoryBuilderBak = null;
		boolean factoryBuilderAccessibleBak = false;
		MBeanServerConnection remoteMbs = null;
		try {
			// 暂时清除NamingManager中的ObjectFactoryBuilder，连接完成后在finally中恢复
			try {
				// The field is found by its type rather than its name, and its old value and
				// accessibility are saved for the finally block; any reflection failure is ignored
				// and connecting continues.
				for (Field f : NamingManager.class.getDeclaredFields()) {
					if (f.getType().equals(ObjectFactoryBuilder.class)) {
						factoryBuilderField = f;
						break;
					}
				}
				if (factoryBuilderField != null) {
					factoryBuilderAccessibleBak = factoryBuilderField
							.isAccessible();
					factoryBuilderField.setAccessible(true);
					factoryBuilderBak = factoryBuilderField.get(null);
					factoryBuilderField.set(null, null);
				}
			} catch (Throwable t) {
			}

			JMXServiceURL serviceUrl = new JMXServiceURL(url);
			// A map passed in by the caller is filled in place; a new map is created only when
			// none is passed.
			if (env==null){
				env = new HashMap<String, Object>();
			}
			if (userName != null) {
				env.put(JMXConnector.CREDENTIALS, new String[] { userName,
						password });
			}
			// Without an explicit loader, the calling thread's context class loader is used to
			// resolve classes received from the remote server.
			if (defaultClassLoader == null) {
				defaultClassLoader = Thread.currentThread()
						.getContextClassLoader();
			}
			env.put("jmx.remote.default.class.loader", defaultClassLoader);
			env.put("java.naming.factory.url.pkgs", "com.sun.jndi.url");

			// For example, a URL hash of 123 and a user name hash of 45 with no password give the
			// id "12345".
			String id = calcConnectionId(userName, password, defaultClassLoader,
					serviceUrl);
			remoteConnect = remoteConnectorCache.get(id);
			// A cached connector is first connected again with the new environment, which
			// JMXConnector ignores when it is already connected, and then probed. If either step
			// fails, the connector is dropped and a new one is created below.
			if (remoteConnect != null) {
				try {
					remoteConnect.connect(env);
					if (!isMBeanServerConnectionEnabled(remoteConnect)) {
						remoteConnect = null;
						remoteConnectorCache.remove(id);
					}
				} catch (Exception e) {
					remoteConnect = null;
					remoteConnectorCache.remove(id);
				}
			}
			if (remoteConnect == null) {
				remoteConnect = JMXConnectorFactory.connect(serviceUrl, env);
				// The new connector is cached before it is probed. If the probe fails, the
				// IOException is wrapped and the entry stays until a later call for the same id
				// finds it dead.
				remoteConnectorCache.put(id, remoteConnect);
				if (!isMBeanServerConnectionEnabled(remoteConnect)) {
					throw new IOException("Cannot connect remote server!");
				}
			}
			remoteMbs = remoteConnect.getMBeanServerConnection();
			// Records which connector owns this connection so that it can be closed later.
			remoteMBeanServerConnectorCache.put(remoteMbs, remoteConnect);
		} catch (Exception e) {
			throw new ManagementRuntimeException(
					"An error occured when getting a remoteMbeanServer!", e);
		} finally {
			try {
				if (factoryBuilderField != null) {
					factoryBuilderField.set(null, factoryBuilderBak);
					factoryBuilderField
							.setAccessible(factoryBuilderAccessibleBak);
				}
			} catch (Throwable t) {
			}
			writeLock.unlock();
		}
		return remoteMbs;
	}

	/**
	 * Builds the cache key by concatenating the decimal hash codes of the URL, the user name and
	 * the password, skipping any part that is null.
	 */
	private static String calcConnectionId(String userName, String password,
			ClassLoader defaultClassLoader, JMXServiceURL serviceUrl) {
		String id = "";
		if (serviceUrl != null)
			id += serviceUrl.hashCode();
		if (userName != null)
			id += userName.hashCode();
		if (password != null)
			id += password.hashCode();
		return id;
	}

	/**
	 * Probes a connector by asking its server for the MBean count; any Throwable, such as a
	 * dropped network link, marks it as unusable.
	 */
	private static boolean isMBeanServerConnectionEnabled(
			JMXConnector remoteConnect) {
		try {
			MBeanServerConnection remoteMbs = remoteConnect
					.getMBeanServerConnection();
			if (remoteMbs != null) {
				remoteMbs.getMBeanCount();
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Finds the connector behind a handed-out connection, removes the first id mapped to that
	 * connector, closes it, and forgets the connection. An unknown connection just returns true;
	 * errors are printed to standard output and standard error and reported as false.
	 */
	public static boolean closeJmxMBeanServerConnection(
			MBeanServerConnection mbs) {
		try {
			JMXConnector remoteConnect = remoteMBeanServerConnectorCache
					.get(mbs);
			if (remoteConnect != null) {
				for (String connId : remoteConnectorCache
						.keySet().toArray(new String[0])) {
					if (remoteConnect.equals(remoteConnectorCache
							.get(connId))) {
						remoteConnectorCache.remove(connId);
						break;
					}
				}
				remoteConnect.close();
			}
			remoteMBeanServerConnectorCache.remove(mbs);
			return true;
		} catch (Exception e) {
			System.out
					.println("An error occured when closing JmxMBeanServerConnection!");
			e.printStackTrace();
		}
		return false;

	}

	protected static class ConnectionIdObject {
		private JMXServiceURL _serviceUrl = null;
		private Map<String, Object> _env = null;

		public ConnectionIdObject(JMXServiceURL serviceUrl,
				Map<String, Object> env) {
			this._serviceUrl = serviceUrl;
			this._env = env;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof ConnectionIdObject))
				return false;

			ConnectionIdObject t = (ConnectionIdObject) o;
			if (_serviceUrl == null && t._serviceUrl != null)
				return false;
			if (_serviceUrl != null && !_serviceUrl.equals(t._serviceUrl))
				return false;

			if (_env == null && t._env != null)
				return false;
			if (_env != null) {
				if (t._env == null || _env.size() != t._env.size())
					return false;
				for (Map.Entry<String, Object> entry : _env.entrySet()) {
					if (!t._env.containsKey(entry.getKey()))
						return false;
					if (entry.getValue() != null
							&& !entry.getValue()
									.equals(t._env.get(entry.getKey())))
						return false;
					if (entry.getValue() == null
							&& t._env.get(entry.getKey()) != null)
						return false;
				}
			}
			return true;

		}

		@Override
		public int hashCode() {
			int result = 17;
			result = (37 * result)
					+ (_serviceUrl == null ? 0 : _serviceUrl.hashCode());
			if (_env != null) {
				for (Map.Entry<String, Object> entry : _env.entrySet()) {
					result = (37 * result)
							+ (entry.getKey() == null ? 0 : entry.getKey()
									.hashCode());
					result = (37 * result)
							+ (entry.getValue() == null ? 0 : entry.getValue()
									.hashCode());
				}
			}
			return result;
		}

	}

}
