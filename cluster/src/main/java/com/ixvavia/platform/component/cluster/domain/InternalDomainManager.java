/*
 * Holds the process-wide cluster domain model and a model of the local server in static state,
 * loaded from an XML file found under the platform home property or on the classpath. init builds
 * the local server from ServerContext and loads the domain. In managed mode it then takes its
 * identity from the matching domain entry; otherwise it records itself as admin and persists.
 * Synchronized mutators either bump the domain timestamp or clear isNeedRefresh, and refreshDomain
 * probes peers on a clone that it installs only if neither happened meanwhile. Getters hand out
 * clones, and reflection writes the admin address and server name back into ServerContext.
 */
package com.ixvavia.platform.component.cluster.domain;

import com.ixvavia.platform.component.cluster.ClusterConstants;
import com.ixvavia.platform.component.cluster.ServerContext;
import com.ixvavia.platform.component.cluster.managent.ManagementRuntimeException;
import com.ixvavia.platform.component.cluster.managent.ObjectNameFactory;
import com.ixvavia.platform.component.cluster.mbean.ApplicationHelper;
import com.ixvavia.platform.component.cluster.mbean.ApplicationMBean;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.utils.CryptoUtil;
import com.ixvavia.platform.component.common.utils.FileUtils;
import com.ixvavia.platform.component.common.utils.NetUtils;
import com.ixvavia.platform.component.common.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import javax.management.InstanceNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalDomainManager {
	private static Logger log = LoggerFactory.getLogger(InternalDomainManager.class);

	/**
	 * Local server model built in init; name, group, sync flag and JMX credentials are later
	 * overwritten from the matching domain entry.
	 */
	private static ServerModel currentServer;
	/**
	 * Kept with plaintext JMX passwords in memory; only the copies written to disk carry encrypted
	 * values.
	 */
	private static DomainModel domain;
	private static String domainXmlPath;
	/**
	 * Set to domainXmlPath plus ".bak"; domainPersist copies the current file here before each
	 * write.
	 */
	private static String domainXmlBakPath;
	private static boolean isInit = false;
	/**
	 * Connect timeout in milliseconds for isServerActive; init replaces it with the domain's
	 * timeout only when that is positive.
	 */
	private static int timeout = 5000;
	/**
	 * Marks a stored JMX password as already encrypted; a value without it is treated as plaintext
	 * and encrypted on the next load or save.
	 */
	private static String PREFIX = "{3DES}";
	public static String STATUS_AUTHORIZED = "authorized";
	public static String STATUS_UNAUTHORIZED = "unauthorized";
	/**
	 * Handles for private ServerContext fields, looked up once below; if a lookup fails they stay
	 * null and setServerContext's catch absorbs the resulting error.
	 */
	private static Field adminServerIPField = null;
	private static Field adminServerPortField = null;
	private static Field serverNameField = null;
	/**
	 * Cleared by status mutators so that a refreshDomain already probing peers discards its clone
	 * instead of overwriting their change.
	 */
	private static boolean isNeedRefresh = true;

	static {
		try {
			// setAccessible lets setServerContext write these fields although ServerContext
			// exposes no setters for them here.
			adminServerIPField = ServerContext.class.getDeclaredField("adminServerIP");
			adminServerIPField.setAccessible(true);
			adminServerPortField = ServerContext.class.getDeclaredField("adminServerPort");
			adminServerPortField.setAccessible(true);
			serverNameField = ServerContext.class.getDeclaredField("serverName");
			serverNameField.setAccessible(true);
		} catch (Throwable t) {
		}
	}

	/**
	 * Runs once until clearDomain or destroyDomain resets isInit; any exception from loading
	 * leaves isInit false, so a later call retries from the start.
	 */
	public static synchronized void init() {
		if (isInit) {
			return;
		}

		String serverHome = EnvironmentHolder.getProperty("com.ixvavia.platform.home");
		if (StringUtils.isNotNullAndBlank(serverHome)) {
			// For example, home /opt/sc gives
			// /opt/sc/conf/ixvavia.platform.component.cluster.xml.
			InternalDomainManager.domainXmlPath = serverHome + "/conf/" + DOMAIN_FILE;
		} else {
			// Without a home property the file must be on the context class loader's classpath,
			// and its URL is turned into a file path so it can be rewritten later.
			URL domainUrl = Thread.currentThread().getContextClassLoader()
					.getResource(DOMAIN_FILE);
			if (domainUrl == null) {
				throw new ResourceLoadException("Can't found " + DOMAIN_FILE
						+ " in classpath!");
			}
			File domainFile = FileUtils.toFile(domainUrl);
			InternalDomainManager.domainXmlPath = domainFile
					.getAbsolutePath();
		}
		
		
		// For example /opt/sc/conf/ixvavia.platform.component.cluster.xml.bak.
		InternalDomainManager.domainXmlBakPath = InternalDomainManager.domainXmlPath + ".bak";
		
		int startupMode = ServerContext.getInstance().getStartupMode();
		String serverName = ServerContext.getInstance().getServerName();
		

		// Starts with ServerContext's name; in managed mode updateCurrentServer may rename it to
		// the name the domain assigns.
		InternalDomainManager.currentServer = new ServerModel(serverName);
		InternalDomainManager.currentServer.setIp(ServerContext.getInstance().getLocalIP());
		InternalDomainManager.currentServer.setType(ServerContext.getInstance().getAppServerType());
		InternalDomainManager.currentServer.setVersion(ServerContext.getInstance().getAppServerVersion());
		InternalDomainManager.currentServer.setJndiPort(ServerContext.getInstance().getJndiPort());
		InternalDomainManager.currentServer.setHttpPort(ServerContext.getInstance().getHttpPort());
		InternalDomainManager.currentServer.setAdminPort(ServerContext.getInstance().getAdminPort());
		InternalDomainManager.currentServer.setStartupTime(new Date());
		InternalDomainManager.currentServer.setActive(true);
		InternalDomainManager.currentServer.setAppName(EnvironmentHolder.getProperty("com.ixvavia.platform.appname"));

		InternalDomainManager.domain = loadDomain(InternalDomainManager.domainXmlPath);
		if (startupMode == ClusterConstants.SERVER_STARTUP_MODE_AS_MANAGED) {
			InternalDomainManager.currentServer.setAdminServer(false);
			updateCurrentServer(InternalDomainManager.domain);
		} else {
			// The domain is rewritten when the stored admin IP is null or neither loopback nor the
			// context's admin IP, when the port differs, or when the admin app name is null or
			// differs.
			InternalDomainManager.currentServer.setAdminServer(true);
			if (InternalDomainManager.domain == null
					|| InternalDomainManager.domain.getAdminServerIP() == null
					|| !((InternalDomainManager.domain.getAdminServerIP().equals("127.0.0.1")) || (InternalDomainManager.domain
							.getAdminServerIP().equals(ServerContext
							.getInstance().getAdminServerIP())))
					|| InternalDomainManager.domain.getAdminServerPort() != ServerContext
							.getInstance().getAdminServerPort()
					|| InternalDomainManager.domain.getAdminAppName() == null
					|| !InternalDomainManager.domain.getAdminAppName().equals(
							EnvironmentHolder
									.getProperty("com.ixvavia.platform.appname"))) {
				InternalDomainManager.domain.setAdminServerIP(ServerContext
						.getInstance().getAdminServerIP());
				InternalDomainManager.domain.setAdminServerPort(ServerContext
						.getInstance().getAdminServerPort());
				InternalDomainManager.domain.setAdminAppName(EnvironmentHolder
						.getProperty("com.ixvavia.platform.appname"));
				InternalDomainManager.domain.updateTimestamp();
				domainPersist();
			}
		}
		// A domain timeout of 0 or below keeps the default of 5000 ms.
		if (InternalDomainManager.domain.getTimeout() > 0) {
			timeout = InternalDomainManager.domain.getTimeout();
		}
		isInit = true;
	}

	/**
	 * Finds the first domain entry whose IP is loopback or equals the local IP and whose admin
	 * port matches; with no match nothing changes. The loop reads the static domain, which both
	 * callers set to the argument first. On a match the local model takes the entry's identity and
	 * credentials, the entry is marked active with the local startup time, and the admin address
	 * and name are pushed into ServerContext.
	 */
	private static void updateCurrentServer(DomainModel newDomain) {
		if (newDomain == null || InternalDomainManager.domain == null) {
			return;
		}

		ServerModel realServer = null;
		for (ServerModel server : InternalDomainManager.domain.getServers()) {
			if (InternalDomainManager.currentServer != null
					&& ((server.getIp().equals("127.0.0.1")) || (server.getIp()
							.equals(InternalDomainManager.currentServer.getIp())))
					&& server.getAdminPort() == InternalDomainManager.currentServer.getAdminPort()) {
				realServer = server;
				break;
			}
		}
		if (realServer != null) {
			InternalDomainManager.currentServer.setName(realServer.getName());
			InternalDomainManager.currentServer.setGroupName(realServer.getGroupName());
			InternalDomainManager.currentServer.setSynchronized(realServer.isSynchronized());
			InternalDomainManager.currentServer.setJmxUsername(realServer
					.getJmxUsername());
			InternalDomainManager.currentServer.setJmxPassword(realServer
					.getJmxPassword());
			realServer.setActive(true);
			realServer.setStartupTime(InternalDomainManager.currentServer.getStartupTime());
			setServerContext(InternalDomainManager.domain.getAdminServerIP(),
					InternalDomainManager.domain.getAdminServerPort(), realServer.getName());
		}
	}

	/**
	 * Parses the file as UTF-8 and returns a model with every nonblank JMX password in plaintext.
	 * Prefixed values are decrypted; plaintext values are encrypted into a clone, and if any were
	 * found that clone is written to domainXmlPath. For example, a stored "secret" stays "secret"
	 * in the returned model while the file afterwards holds PREFIX followed by the encrypted
	 * value.
	 */
	private static DomainModel loadDomain(String domainFilePath) {
		DomainModel loadedDomain = null;

		FileInputStream ins = null;
		InputStreamReader reader = null;
		try {
			File domainFile = new File(domainFilePath);
			if (!domainFile.exists()) {
				throw new ResourceLoadException("File " + domainFilePath
						+ " not found.");
			}
			ins = new FileInputStream(domainFile);
			reader = new InputStreamReader(ins, Charset.forName("UTF-8"));
			loadedDomain = DomainModel.fromXml(reader);
			
			// Encrypted values go into this copy for writing back, while loadedDomain receives the
			// plaintext.
			DomainModel encryptedDomain = loadedDomain.clone();

			List<ServerModel> servers = loadedDomain.getServers();

			boolean needEncryPassword = false;
			
			for (ServerModel model : servers) {
				String jmxPassword = model.getJmxPassword();
				if(StringUtils.isNotNullAndBlank(jmxPassword)){
					String decryJmxPassword = jmxPassword;
					if(jmxPassword.startsWith(PREFIX)){
						decryJmxPassword = CryptoUtil.decrypt(jmxPassword.substring(PREFIX.length()));
					}else{
						String encryJmxPassword = PREFIX+CryptoUtil.encrypt(jmxPassword);
						// Looks the entry up by name in the clone, so it depends on the clone
						// keeping the same server names.
						encryptedDomain.getServer(model.getName()).setJmxPassword(encryJmxPassword);
						needEncryPassword = true;
					}
					model.setJmxPassword(decryJmxPassword);
				}
			}
			
			if(needEncryPassword){
				String xml = StringUtils.concat("<?xml version=\"1.0\" encoding=\"", "UTF-8", "\"?>\n", encryptedDomain.toXml()); 
				org.apache.commons.io.FileUtils.writeStringToFile(new File(domainXmlPath), xml, "UTF-8");
			}

		} catch (Throwable e) {
			// Everything, including the missing-file exception above, ends up wrapped here, so
			// callers see a single exception type with the cause attached.
			throw new ResourceLoadException("Load " + domainFilePath + " error!", e);
		} finally {
			// Close errors are ignored, including the case where the stream was never opened and
			// the reference is still null.
			try {
				reader.close();
			} catch (Exception e) {
			}
			try {
				ins.close();
			} catch (Exception e) {
			}
		}
		return loadedDomain;
	}

	/**
	 * A null serverName leaves the context's name unchanged; destroyDomain passes a null IP and
	 * port 0 to clear the admin address. Any reflection failure is swallowed.
	 */
	private static void setServerContext(String adminServerIP,
			int adminServerPort, String serverName) {
		try {
			adminServerIPField.set(ServerContext.getInstance(),
					adminServerIP);
			adminServerPortField.set(ServerContext.getInstance(),
					adminServerPort);
			if (serverName != null) {
				serverNameField.set(ServerContext.getInstance(),
						serverName);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Only drops in-memory state so the next init reloads everything; the file on disk is
	 * untouched.
	 */
	public static synchronized void clearDomain() {
		InternalDomainManager.domain = null;
		InternalDomainManager.currentServer = null;
		InternalDomainManager.domainXmlPath = null;
		InternalDomainManager.domainXmlBakPath = null;
		isInit = false;
	}

	/**
	 * Copies the current file to the backup first, then writes a clone whose plaintext passwords
	 * get the prefix and encryption, leaving the in-memory domain in plaintext. Callers that
	 * change content bump the timestamp themselves before calling, as init and
	 * setServerSynchronizedAndPersist do.
	 */
	public static synchronized void domainPersist() {
		if (InternalDomainManager.domain == null) {
			return;
		}
		try {
			File srcFile = new File(domainXmlPath);
			File destFile = new File(domainXmlBakPath);
			if(srcFile.exists()){
				org.apache.commons.io.FileUtils.copyFile(srcFile, destFile);
			}
			
			
			DomainModel saveDomain = domain.clone();

			List<ServerModel> servers = saveDomain.getServers();
			
			for (ServerModel model : servers) {
				String jmxPassword = model.getJmxPassword();
				if(StringUtils.isNotNullAndBlank(jmxPassword)
						&& !jmxPassword.startsWith(PREFIX)){
					
					String encryJmxPassword = PREFIX+CryptoUtil.encrypt(jmxPassword);
					model.setJmxPassword(encryJmxPassword);
				}
			}
			
			String xml = StringUtils.concat("<?xml version=\"1.0\" encoding=\"", "UTF-8", "\"?>\n", saveDomain.toXml()); 
			
			org.apache.commons.io.FileUtils.writeStringToFile(new File(domainXmlPath), xml, "UTF-8");
		} catch (Exception e) {
			throw new ResourcePersistException("Save " + domainXmlPath
					+ " error!", e);
		}
	}

	public static ServerModel getCurrentServer() {
		if (InternalDomainManager.currentServer == null) {
			return null;
		}

		// Returns null before init or after clearDomain; otherwise a clone rather than the shared
		// object.
		return InternalDomainManager.currentServer.clone();
	}

	public static DomainModel getDomain() {
		if (InternalDomainManager.domain == null) {
			return null;
		}

		return InternalDomainManager.domain.clone();
	}

	/**
	 * Stores a clone rather than the caller's object and re-derives the local identity from it; it
	 * neither bumps the timestamp nor persists, and null is ignored.
	 */
	public static synchronized void updateDomain(DomainModel domain) {
		if (domain != null) {
			InternalDomainManager.domain = domain.clone();
			updateCurrentServer(InternalDomainManager.domain);
		}
	}

	/**
	 * Calls destroy on the domain but keeps the reference, resets the local server to the default
	 * name with no group, and clears isInit so init can load again. Clearing isNeedRefresh makes a
	 * running refreshDomain drop its results.
	 */
	public static synchronized void destroyDomain() {
		if (InternalDomainManager.domain == null) {
			return;
		}
		InternalDomainManager.domain.destroy();
		
		InternalDomainManager.currentServer.setName(ClusterConstants.DEFAULT_SERVER_NAME);
		InternalDomainManager.currentServer.setGroupName(null);
		
		setServerContext(null, 0, ClusterConstants.DEFAULT_SERVER_NAME);
		isInit = false;
		isNeedRefresh = false;
	}

	/**
	 * Probes peers on a clone without the lock, and installs it only if the timestamp is unchanged
	 * and no mutator cleared isNeedRefresh meanwhile; otherwise the results are dropped.
	 */
	public static void refreshDomain() {
		if (InternalDomainManager.domain == null
				|| ((InternalDomainManager.domain.getAdminServerIP() == null))) {
			return;
		}
		
		// Set before cloning; any status mutator that runs before the install below clears it
		// again.
		isNeedRefresh = true;
		
		// Probing works on a clone outside the lock because each unreachable peer can block for up
		// to the timeout.
		DomainModel domainBak = InternalDomainManager.domain.clone();

		for (ServerModel server : domainBak.getServers()) {
			// The local server is recognised by name and marked active without probing.
			if (!server.getName().equals(
					DomainManager.getInstance().getCurrentServer().getName())) {
				// In managed mode only peers in the same non-blank group are probed, so a blank
				// group probes none; in admin mode every peer is probed.
				if (ServerContext.getInstance().getStartupMode() == ClusterConstants.SERVER_STARTUP_MODE_AS_MANAGED) {
					String groupName = DomainManager.getInstance()
							.getCurrentServer().getGroupName();
					if (groupName == null || groupName.trim().length() == 0) {
						groupName = null;
					}
					if (groupName != null && groupName.equals(server.getGroupName())) {
						testServer(server);
					}
				} else {
					testServer(server);
				}
			} else {
				server.setActive(true);
			}
		}
		
		// Checked and installed under the mutators' lock, so no change slips in between.
		synchronized (InternalDomainManager.class) {
			if (InternalDomainManager.domain != null
					&& InternalDomainManager.domain.getTimestamp() == domainBak.getTimestamp()
					&& isNeedRefresh) {
				InternalDomainManager.domain = domainBak;
			}
		}
		isNeedRefresh = true;
	}

	private static void testServer(ServerModel server) {
		server.setActive(isServerActive(server.getIp(), server.getAdminPort()));
		if (server.isActive()) {
			ApplicationMBean mbean = null;
			try {
				mbean = ApplicationHelper.getMBean(null,
						server.getIp(), server.getAdminPort(),
						server.getJmxUsername(), server.getJmxPassword(),
						server.getAppName(), null, "ApplicationManagementMBean",
						ObjectNameFactory.MANAGEMENT_TYPE);
				if (mbean != null) {
					server.setStartupTime(mbean.getStartupTime());
					server.setActive(true);
				}
				String adminServerIP = mbean.getDomain()
						.getAdminServerIP();
				int adminServerPort = mbean.getDomain()
						.getAdminServerPort();
				
				if (!StringUtils.isNullOrBlank(adminServerIP)
						&& adminServerIP.equals(currentServer.getIp())
						&& adminServerPort == currentServer.getAdminPort()) {
					server.setStatus(STATUS_AUTHORIZED);
				} else {
					server.setStatus(STATUS_UNAUTHORIZED);
				}
			} catch (Throwable t) {
				// A cause message starting with "Authenticate" and ending with "fail!" marks the
				// peer unauthorized. A missing MBean instance or a ManagementRuntimeException is
				// logged only at debug, and anything else as an error; in these logged cases the
				// status is left unchanged.
				String message = t.getCause() != null ? t.getCause().getMessage() : null;
				if (StringUtils.isNotNullAndBlank(message)
						&& message.startsWith("Authenticate") 
						&& message.endsWith("fail!")) {
					server.setStatus(STATUS_UNAUTHORIZED);
				} else if((t.getCause() == null
						|| !(t.getCause() instanceof InstanceNotFoundException)
						)
						&& (!(t instanceof ManagementRuntimeException))){
					log.error("Cluster server error", t);
				}else {
					log.debug("Cluster server error", t);
				}
			}
		} else {
			server.setStatus("");
			server.setStartupTime(null);
		}
	}

	/**
	 * The time is recorded as the startup time when active and as the stop time when inactive, and
	 * a null time only flips the flag. Nothing is persisted and the timestamp is unchanged, so
	 * clearing isNeedRefresh is what keeps an in-flight refresh from overwriting this.
	 */
	public static synchronized void setServerActiveWithTime(String serverName,
			boolean isActive, Date time) {
		if (serverName == null || InternalDomainManager.domain == null) {
			return;
		}
		ServerModel server = InternalDomainManager.domain.getServer(serverName);
		if(server == null){
			return;
		}
		server.setActive(isActive);
		if(time != null){
			if(isActive){
				server.setStartupTime(time);
			}else{
				server.setStopTime(time);
			}
		}
		isNeedRefresh = false;
	}

	/**
	 * Bumps the timestamp and persists, so a running refreshDomain already fails its timestamp
	 * check; clearing isNeedRefresh also stops it.
	 */
	public static synchronized void setServerSynchronizedAndPersist(String serverName,
			boolean isSynchronized) {
		if (serverName == null || InternalDomainManager.domain == null) {
			return;
		}
		ServerModel server = InternalDomainManager.domain.getServer(serverName);
		if(server == null){
			return;
		}
		server.setSynchronized(isSynchronized);
		
		// persist and update timestamp
		InternalDomainManager.domain.updateTimestamp();
		domainPersist();
		isNeedRefresh = false;
	}

	public static boolean isServerActive(String ip, int adminPort) {
		// Uses the timeout fixed in init, 5000 ms unless the domain supplies a positive value.
		return NetUtils.canConnect(ip, adminPort, timeout);
	}

	/**
	 * Used both as the file name under the home's conf directory and as the classpath resource
	 * name.
	 */
	final private static String DOMAIN_FILE = "ixvavia.platform.component.cluster.xml";

}
