/*
 * Publishes an MBeanServer over a JMX connector server so that remote clients can reach it.
 * Setters configure the server, either the address parts or a full service URL, the environment,
 * and optional credentials. start then builds the connector in init, registers it as an MBean in
 * the same server and starts it; stop reverses those steps. Nothing is created before start, and
 * start and stop do nothing when the connector is already in the requested state.
 */
package com.ixvavia.platform.component.cluster.managent;

import com.ixvavia.platform.component.cluster.managent.impl.ManagementAuthenticator;
import com.ixvavia.platform.component.common.utils.NetUtils;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBeanServerConnector {
	private Logger logger = LoggerFactory
			.getLogger(MBeanServerConnector.class);

	private MBeanServer _mbs = null;
	private String _protocol = JmxServiceUrlHelper.RMI_SERVICE_PROTOCOL;
	/**
	 * These defaults (the local host's IP address and port 1000) are used only when no full
	 * service URL is set.
	 */
	private String _host = NetUtils.getLocalHostIPAddress();
	private int _port = 1000;
	private String _urlPath = JmxServiceUrlHelper.DEFAULT_URL_PATH;

	private JMXServiceURL _serviceUrl = null;
	Map<String, Object> _env = null;

	private JMXConnectorServer _connectorServer = null;

	private boolean _isStarted = false;
	private ObjectName _connectorName = null;

	private String userName;
	private String superUserName = ManagementAuthenticator.SUPER_USER;
	private String password;
	/**
	 * Holds the URL actually used, whether built or given, and is the value the log messages
	 * print.
	 */
	private JMXServiceURL url;

	public String getSuperUser() {
		return superUserName;
	}

	public void setSuperUser(String userName) {
		this.superUserName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setMBeanServer(MBeanServer mbs) {
		this._mbs = mbs;
	}

	public void setProtocol(String protocol) {
		this._protocol = protocol;
	}

	public void setHost(String host) {
		this._host = host;
	}

	public void setPort(int port) {
		this._port = port;
	}

	public void setUrlPath(String urlPath) {
		this._urlPath = urlPath;
	}

	/**
	 * A full service URL set here takes precedence over protocol, host, port and path in init.
	 */
	public void setServiceUrl(String serviceUrl) throws MalformedURLException {
		_serviceUrl = new JMXServiceURL(serviceUrl);
	}

	public void setEnvironment(Map<String, Object> environment) {
		_env = environment;
	}

	private final void init() throws Exception {
		// When no server has been set, the process-wide local MBeanServer is exported.
		if (_mbs == null) {
			_mbs = LocalMBeanServerFactory.getLocalMBeanServer();
		}

		StringBuffer connectorNameBuffer = new StringBuffer(
				"cap:conncetor=env,protocol=");
		if (_serviceUrl == null) {
			url = new JMXServiceURL(JmxServiceUrlHelper.buildServiceUrl(
					_protocol, _host, _port, _urlPath));
			connectorNameBuffer.append(_protocol).append(",host=");
			connectorNameBuffer.append(_host).append(",port=");
			connectorNameBuffer.append(_port);
		} else {
			connectorNameBuffer.append(_serviceUrl.getProtocol()).append(
					",host=");
			connectorNameBuffer.append(_serviceUrl.getHost()).append(",port=");
			connectorNameBuffer.append(_serviceUrl.getPort());
			url = _serviceUrl;
		}

		// Setting a user name switches on authentication. The authenticator is put into the
		// environment map, which is the map given to setEnvironment if there was one, so that map
		// is changed in place.
		if (userName != null) {
			ManagementAuthenticator authenticator = new ManagementAuthenticator();
			authenticator.setSuperUser(superUserName);
			authenticator.setUsername(userName);
			authenticator.setPassword(password);
			if (_env == null) {
				_env = new HashMap<String, Object>();
			}
			_env.put(JMXConnectorServer.AUTHENTICATOR, authenticator);
		}

		_connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url,
				_env, _mbs);

		_connectorName = ObjectName.getInstance(connectorNameBuffer.toString());
	}

	public void start() {
		if (_isStarted)
			return;

		boolean registered = false;
		try {
			// init runs on every start attempt, so a failed start is retried with a fresh
			// connector server.
			init();

			if (_connectorName != null) {
				// registerMBean may return a different name from the one requested, so the
				// returned name is kept for the later unregister.
				this._connectorName = _mbs.registerMBean(_connectorServer,
						_connectorName).getObjectName();
				registered = true;
			}

			_connectorServer.start();
			logger.info("MBeanserverConnectorService [url="
					+ url.toString() + "] start!");
			_isStarted = true;
		} catch (Exception e) {
			// undo this attempt's registration, so that a later start can register again
			if (registered) {
				try {
					_mbs.unregisterMBean(_connectorName);
				} catch (Exception e1) {
				}
			}
			logger.error("MBeanserverConnectorService [url="
					+ url
					+ "] start error", e);
			throw new ManagementRuntimeException(e);
		}
	}

	public void stop() {
		try {
			if (_isStarted) {
				_connectorServer.stop();
				logger.info("MBeanserverConnectorService [url="
						+ url.toString() + "] stop!");
				if (this._connectorName != null)
					this._mbs.unregisterMBean(this._connectorName);
				_isStarted = false;
			}
		} catch (Exception e) {
			logger.error("MBeanserverConnectorService [url="
					+ url.toString() + "] stop error",
					e);
			throw new ManagementRuntimeException(e);
		}
	}
}
