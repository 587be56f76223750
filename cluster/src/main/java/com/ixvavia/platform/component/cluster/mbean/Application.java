/*
 * JMX management bean for the local server. It reports the config path, HTTP port, log files and
 * startup time from ServerContext and DomainManager, and it changes domain state through
 * DomainManager and InternalDomainManager. setSynchronized persists a flag locally and then pushes
 * the local domain model to the named server's Application MBean over JMX. setServerActive records
 * the active state and then notifies lifecycle listeners held in a static list that every instance
 * shares.
 */
package com.ixvavia.platform.component.cluster.mbean;

import com.ixvavia.platform.component.cluster.ServerContext;
import com.ixvavia.platform.component.cluster.domain.DomainManager;
import com.ixvavia.platform.component.cluster.domain.DomainModel;
import com.ixvavia.platform.component.cluster.domain.InternalDomainManager;
import com.ixvavia.platform.component.cluster.domain.ServerModel;
import com.ixvavia.platform.component.cluster.listener.ServerLifecycleEvent;
import com.ixvavia.platform.component.cluster.listener.ServerLifecycleListener;
import com.ixvavia.platform.component.cluster.listener.ServerLifecycleListenerRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * <p>Description: [Application]</p>
 * 应用托管
 */

public class Application implements ApplicationMBean, ServerLifecycleListenerRegistry {

	private static Logger log = LoggerFactory.getLogger(Application.class);

	/**
	 * Static, so every instance reads and registers into one list; registerServerLifecycleListener
	 * keeps duplicates out.
	 */
	private static List<ServerLifecycleListener> lifecycleListeners = new ArrayList<ServerLifecycleListener>();

	public Application() {
		log.info("Application MBean initilized");
	}

	public String getApplicationConfig() {
		return ServerContext.getInstance().getServerHome() + "/conf";
	}
	/**
	 *  同步设置
	 * @param serverName 应用名
	 * @param isSynchronized  
	 *
	 */
	public void setSynchronized(String serverName, boolean isSynchronized) {
		// The flag is persisted before the lookup, so it is saved even when the named server is
		// absent from the domain and nothing is pushed.
		InternalDomainManager.setServerSynchronizedAndPersist(serverName,
				isSynchronized);
		DomainModel domainLocal = DomainManager.getInstance().getDomain();
		ServerModel server = domainLocal.getServer(serverName);
		if (server == null) {
			return;
		}
		ApplicationMBean mbean = null;
		try {
			// Credentials are used only when both the username and the password are set on the
			// server model; otherwise the connection is made without them.
			if (server.getJmxUsername() != null
					&& server.getJmxPassword() != null) {
				mbean = ApplicationHelper.getApplicationMBean(server.getIp(),
						server.getAdminPort(), server.getJmxUsername(),
						server.getJmxPassword(), server.getAppName());
			} else {
				mbean = ApplicationHelper.getApplicationMBean(server.getIp(),
						server.getAdminPort(), server.getAppName());
			}
			if (mbean != null) {
				mbean.updateDomain(domainLocal);
			}
		} catch (Throwable t) {
			// Connection and update failures are logged and swallowed, so the local flag stays
			// changed while the remote server may keep its old domain.
			log.warn("Synchronized domain error", t);
			return;
		}
	}

	/**
	 * 获取HTTP CONNECTOR
	 */
	public int getHttpPort() {
		return ServerContext.getInstance().getHttpPort();
	}

	/**
	 * 获取日志列表
	 */
	public String[] listLogFiles() {
		// Only direct children of <serverHome>/logs whose path ends in .log are returned, as
		// absolute paths; subdirectories are not searched.
		File logDir = new File(ServerContext.getInstance().getServerHome(),
				"logs");
		if (!logDir.exists()) {
			return new String[0];
		}
		List<String> logFiles = new ArrayList<String>();
		for (File logFile : logDir.listFiles()) {
			if (logFile.getAbsolutePath().endsWith(".log")) {
				logFiles.add(logFile.getAbsolutePath());
			}
		}
		return logFiles.toArray(new String[0]);
	}

	public DomainModel getDomain() {
		return DomainManager.getInstance().getDomain();
	}

	public void destoryDomain() {
		DomainManager.getInstance().destroyDomain();
	}

	public void updateDomain(DomainModel domain) {
		DomainManager.getInstance().updateDomain(domain);
	}

	public Date getStartupTime() {
		return DomainManager.getInstance().getCurrentServer().getStartupTime();
	}

	/**
	 * 手动停启应用
	 */
	public void setServerActive(String serverName, boolean isActive, Date time) {
		InternalDomainManager.setServerActiveWithTime(serverName, isActive,
				time);
		synchronized (Application.lifecycleListeners) {
			// An event is built only when at least one listener is registered.
			if (Application.lifecycleListeners.size() > 0) {
				ServerLifecycleEvent event = null;
				// 1: 启动, 2: 停止
				if (isActive == true) {
					// The true branch sends a STARTUP event and the false branch a STOP event,
					// both carrying the server name.
					event = new ServerLifecycleEvent(ServerLifecycleEvent.EVENT_TYPE_STARTUP, serverName);
				} else {
					event = new ServerLifecycleEvent(ServerLifecycleEvent.EVENT_TYPE_STOP, serverName);
				}
				// The loop walks the list from its end, so the most recently registered listener
				// is called first.
				for (int i = Application.lifecycleListeners.size() - 1; i >= 0; i--) {
					ServerLifecycleListener listener = Application.lifecycleListeners
							.get(i);
					listener.handleEvent(event);
				}
			}
		}
	}

	@Override
	public void registerServerLifecycleListener(
			ServerLifecycleListener listener) {
		if (!lifecycleListeners.contains(listener)) {
			lifecycleListeners.add(listener);
		}
	}

	@Override
	public void unregisterServerLifecycleListener(
			ServerLifecycleListener listener) {
		lifecycleListeners.remove(listener);
	}

}
