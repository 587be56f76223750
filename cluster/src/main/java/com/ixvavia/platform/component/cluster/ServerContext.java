/*
 * Holds a lazily built, process-wide snapshot of this server's settings and host facts, exposed
 * through read-only getters. Server values come from EnvironmentHolder properties. OS, JVM and
 * locale values come from Java system properties, and the CPU count comes from Runtime. The object
 * is fully assembled before it is published. clear drops the snapshot, so the next getInstance
 * builds a fresh one from the current properties.
 */
package com.ixvavia.platform.component.cluster;

import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.utils.NetUtils;

import java.io.Serializable;

public final class ServerContext implements Serializable, Cloneable {
	/**
	 * Cached singleton; null until the first successful getInstance, and null again after clear.
	 */
	private static ServerContext instance;
	// os properties
	private String osName;
	private String osVersion;
	private String osArch;
	private String jdkVersion;
	private int cpuNum;
	// jvm properties
	private String jvmName;
	private String jvmVersion;
	private String jvmVendor;
	private String appServerType;
	private String appServerVersion;
	// server properties
	private String serverName;
	private String adminServerIP;
	private int adminServerPort;
	private String serverHome;
	private int startupMode;
	private String localIP;
	private String localHostName;
	private int adminPort;
	private String language;
	private String encoding;
	private String groupName;

	private String jmxUsername;
	private String jmxPassword;
	private int jndiPort;
	private int httpPort;

	/**
	 * The next getInstance rebuilds the context, while references obtained earlier still point to
	 * the old object.
	 */
	public static void clear() {
		instance = null;
	}

	public static ServerContext getInstance() {
		return getInstance(false);
	}

	/**
	 * Synchronized so that concurrent first callers build only one context. The jndiport,
	 * httpport, adminport and startupmode properties go through Integer.parseInt, so a missing or
	 * non-numeric value throws NumberFormatException. Because instance is assigned only at the
	 * end, it then stays null and the next call tries again.
	 */
	public static synchronized ServerContext getInstance(boolean ignoreError) {
		if (instance != null) {
			return instance;
		}

		ServerContext context = new ServerContext();

		// server properties
		
		context.serverHome = EnvironmentHolder.getProperty("com.ixvavia.platform.server.home");
		// The server name is always the fixed default constant and is not read from the
		// environment.
		context.serverName = ClusterConstants.DEFAULT_SERVER_NAME;
		context.jndiPort = Integer.parseInt(EnvironmentHolder.getProperty("com.ixvavia.platform.server.jndiport"));
		context.httpPort = Integer.parseInt(EnvironmentHolder.getProperty("com.ixvavia.platform.server.httpport"));
		context.localIP = EnvironmentHolder.getProperty("com.ixvavia.platform.server.localip");
		context.adminPort = Integer.parseInt(EnvironmentHolder.getProperty("com.ixvavia.platform.server.adminport"));
		context.localHostName = NetUtils.getLocalHostName();
		context.jmxPassword = EnvironmentHolder.getProperty("com.ixvavia.platform.server.jmx.password");
		context.jmxUsername = EnvironmentHolder.getProperty("com.ixvavia.platform.server.jmx.username");
		context.groupName = EnvironmentHolder.getProperty("com.ixvavia.platform.server.groupname");
		context.appServerType = EnvironmentHolder.getProperty("com.ixvavia.platform.server.type");
		context.appServerVersion = EnvironmentHolder.getProperty("com.ixvavia.platform.server.version");
		context.startupMode =Integer.parseInt(EnvironmentHolder.getProperty("com.ixvavia.platform.server.startupmode"));
		// In admin startup mode this server is itself the admin server, so its local IP and admin
		// port are copied. In any other mode, adminServerIP stays null and adminServerPort stays
		// 0.
		if (context.startupMode == ClusterConstants.SERVER_STARTUP_MODE_AS_ADMIN) {
			context.adminServerIP = context.localIP;
			context.adminServerPort = context.adminPort;
		}

		// OS properties
		context.osName = System.getProperty("os.name");
		context.osVersion = System.getProperty("os.version");
		context.osArch = System.getProperty("os.arch");
		// java vm properties
		context.jvmName = System.getProperty("java.vm.name");
		context.jvmVendor = System.getProperty("java.vm.vendor");
		context.jvmVersion = System.getProperty("java.vm.version");
		context.jdkVersion = System.getProperty("java.version");
		// language properties
		context.language = System.getProperty("user.language");
		context.encoding = System.getProperty("file.encoding");

		// Read once when the snapshot is built; later changes in available processors are not
		// reflected.
		context.cpuNum = Runtime.getRuntime().availableProcessors();

		// Assigned only after every field is set, so no caller of getInstance sees a half-filled
		// context.
		instance = context;
		return instance;
	}

	public String getAppServerType() {
		return this.appServerType;
	}

	public String getAppServerVersion() {
		return this.appServerVersion;
	}

	
	public int getJndiPort() {
		return jndiPort;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public String getServerHome() {
		return serverHome;
	}

	public int getCpuNum() {
		return cpuNum;
	}

	/**
	 * Reports the os.arch system property.
	 */
	public String getHardwareArch() {
		return osArch;
	}

	public String getJvmName() {
		return jvmName;
	}

	public String getJvmVendor() {
		return jvmVendor;
	}

	public String getJvmVersion() {
		return jvmVersion;
	}

	public String getOsName() {
		return osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getServerName() {
		return serverName;
	}

	public int getStartupMode() {
		return startupMode;
	}

	/**
	 * Null unless startup mode is admin, as set in getInstance; getAdminServerPort is likewise 0
	 * in that case.
	 */
	public String getAdminServerIP() {
		return adminServerIP;
	}

	public int getAdminServerPort() {
		return adminServerPort;
	}

	public String getLocalHostName() {
		return localHostName;
	}

	public String getLocalIP() {
		return localIP;
	}

	public int getAdminPort() {
		return adminPort;
	}

	public String getJdkVersion() {
		return jdkVersion;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getLanguage() {
		return language;
	}

	public String getJmxUsername() {
		return jmxUsername;
	}

	public String getJmxPassword() {
		return jmxPassword;
	}

	public String getGroupName() {
		return groupName;
	}
}
