/*
 * Builds a JMX service URL string from a protocol, host, port and path. Empty parts get defaults:
 * the RMI protocol, the local IP address and the default path.
 */
package com.ixvavia.platform.component.cluster.managent;

import com.ixvavia.platform.component.common.utils.NetUtils;

public class JmxServiceUrlHelper {

	/**
	 * JMX服务协议前缀
	 */
	private static final String SERVICE_PROTOCOL_PREFIX = "service:jmx:";

	public static final String JMXMP_SERVICE_PROTOCOL = "jmxmp";

	public static final String RMI_SERVICE_PROTOCOL = "rmi";

	public static final String IIOP_SERVICE_PROTOCOL = "iiop";

	/**
	 * 默认的JMXURL
	 */
	public static final String DEFAULT_URL_PATH = "jmxDefault";

	public static String buildServiceUrl(String protocol, String host,
			int port, String urlPath) {
		StringBuffer serviceUrl = new StringBuffer(SERVICE_PROTOCOL_PREFIX);

		if (protocol == null || protocol.length() == 0) {
			protocol = RMI_SERVICE_PROTOCOL;
		}
		serviceUrl.append(protocol + ":");
		if (host == null || host.length() == 0) {
			host = NetUtils.getLocalHostIPAddress();
		}

		if (RMI_SERVICE_PROTOCOL.equalsIgnoreCase(protocol)
 || IIOP_SERVICE_PROTOCOL.equalsIgnoreCase(protocol)) {
			serviceUrl.append("//").append(host).append(":").append(port)
					.append("/jndi/").append(protocol).append(":");
		}

		serviceUrl.append("//" + host);

		// Port 0 drops the port from the tail only; the embedded JNDI part still carries ":0".
		if (port != 0)
			serviceUrl.append(":" + port);

		if (urlPath != null && urlPath.length() > 0) {
			// A path that already starts with a slash is not given a second one.
			if (urlPath.startsWith("/"))
				serviceUrl.append(urlPath);
			else
				serviceUrl.append("/" + urlPath);
		} else {
			serviceUrl.append("/").append(DEFAULT_URL_PATH);
		}

		return serviceUrl.toString();
	}
}
