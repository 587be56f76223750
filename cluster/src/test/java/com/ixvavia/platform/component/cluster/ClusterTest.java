/*
 * Runs two cluster nodes and checks management and cluster calls end to end. Class setup launches
 * node B through ClusterNode.main in a child JVM and waits for it to print READY. Tests that call
 * startNodeA bring up node A's MBean container once in this JVM. Methods run in name order, so
 * job1 to job3 run before node A exists and job4 to job6 reuse it. stopNodes stops A and ends B by
 * closing its standard input.
 */
package com.ixvavia.platform.component.cluster;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.cluster.domain.DomainManager;
import com.ixvavia.platform.component.cluster.domain.DomainModel;
import com.ixvavia.platform.component.cluster.domain.InternalDomainManager;
import com.ixvavia.platform.component.cluster.domain.ServerModel;
import com.ixvavia.platform.component.cluster.listener.ServerLifecycleEvent;
import com.ixvavia.platform.component.cluster.listener.ServerLifecycleListener;
import com.ixvavia.platform.component.cluster.listener.ServerLifecycleListenerManager;
import com.ixvavia.platform.component.cluster.managent.MBeanServerConnector;
import com.ixvavia.platform.component.cluster.managent.MBeanServiceContainer;
import com.ixvavia.platform.component.cluster.managent.ObjectNameFactory;
import com.ixvavia.platform.component.cluster.managent.impl.ManagementAuthenticator;
import com.ixvavia.platform.component.cluster.mbean.ApplicationHelper;
import com.ixvavia.platform.component.cluster.mbean.ApplicationMBean;
import com.ixvavia.platform.component.cluster.mbean.ClusterMessageConsumer;
import com.ixvavia.platform.component.common.Container;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Node A (admin, startup mode 1) runs in this JVM, managed node B (mode 2) in a child JVM; both on
 * 127.0.0.1 with their own admin ports and the JMX user admin/secret.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterTest {
	/**
	 * Admin ports of the two nodes, chosen from free ports during class setup.
	 */
	private static int portA, portB;
	private static Process nodeB;
	private static MBeanServiceContainer containerA;

	@BeforeClass
	public static void startNodeB() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		portA = freePort();
		portB = freePort();
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// The child JVM starts with this JVM's own options, such as agents and memory settings.
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.add("-Djava.rmi.server.hostname=127.0.0.1");
		// Under Surefire the test class path is in surefire.test.class.path; otherwise the JVM's
		// own class path is used.
		cmd.addAll(Arrays.asList("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				ClusterNode.class.getName(), "" + portA, "" + portB));
		File log = new File("target/cluster/nodeB.out");
		log.getParentFile().mkdirs();
		nodeB = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// Polls the child's log every 200 ms for up to 60 seconds. The assertion fails early if
		// the child has exited.
		for (long end = System.currentTimeMillis() + 60000; !new String(Files.readAllBytes(log.toPath())).contains("READY");) {
			assertTrue("node B did not start, see " + log, nodeB.isAlive() && System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@AfterClass
	public static void stopNodes() throws Exception {
		if (containerA != null) {
			containerA.stop();
		}
		// ClusterNode.main reads standard input until end of stream, so closing it makes node B
		// stop its container and exit. If it is still running after 30 seconds, it is killed.
		nodeB.getOutputStream().close();
		if (!nodeB.waitFor(30, TimeUnit.SECONDS)) {
			nodeB.destroyForcibly();
		}
	}

	/**
	 * Lets the system choose an unused port, then releases it for a node to bind.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Node A as the admin server with the JMX user, its container started once. */
	private static void startNodeA() throws Exception {
		// Started on first use and kept for the rest of the class, so job4 to job6 share one node
		// A.
		if (containerA == null) {
			ClusterNode.node("nodeA", portA, 18081, 1, String.format(ClusterNode.DOMAIN, portA, portB));
			ClusterNode.setJmxUser();
			// Drops any domain loaded by an earlier test so init reads the file node() has just
			// written.
			InternalDomainManager.clearDomain();
			InternalDomainManager.init();
			containerA = (MBeanServiceContainer) ExtensionLoader.getExtensionLoader(Container.class).getExtension("mbeanService");
			ClusterNode.startup(containerA);
			DomainManager.getInstance().refreshDomain();
		}
	}

	/**
	 * Both the RMI registry and the connector stub sit on the node's admin port, under the name
	 * jmxDefault.
	 */
	private static JMXConnector connect(int port, String... credentials) throws Exception {
		Map<String, Object> env = new HashMap<String, Object>();
		if (credentials.length > 0) {
			env.put(JMXConnector.CREDENTIALS, credentials);
		}
		return JMXConnectorFactory.connect(new JMXServiceURL(
				"service:jmx:rmi://127.0.0.1:" + port + "/jndi/rmi://127.0.0.1:" + port + "/jmxDefault"), env);
	}

	private static void assertMBeans(JMXConnector connector, String app) throws Exception {
		MBeanServerConnection mbs = connector.getMBeanServerConnection();
		// A working connection must see both management MBeans of the named application.
		for (String name : new String[] { "ApplicationManagementMBean", "ClusterNotifierMBean" }) {
			assertTrue(name, mbs.isRegistered(new ObjectName("cap:type=management,appName=" + app + ",name=" + name)));
		}
		connector.close();
	}

	/**
	 * Only a RuntimeException counts as a refusal, which is why the callers wrap checked
	 * exceptions.
	 */
	private static void assertRefused(Runnable call) {
		try {
			call.run();
			fail("not refused");
		} catch (RuntimeException expected) {
		}
	}

	/**
	 * The job numbers fix the run order under NAME_ASCENDING.
	 */
	@Test
	public void job1_containerOpensAndClosesJmxWithAndWithoutUser() throws Exception {
		final int port = freePort();
		ClusterNode.node("nodeC", port, 18083, 1, String.format(ClusterNode.DOMAIN, port, portB));
		// With no JMX user configured, the container must accept a connection without credentials.
		ClusterNode.removeJmxUser();
		MBeanServiceContainer container = new MBeanServiceContainer();
		ClusterNode.startup(container);
		assertTrue(java.rmi.registry.LocateRegistry.getRegistry("127.0.0.1", port).lookup("jmxDefault") != null);
		assertMBeans(connect(port), "nodeC");
		// After stop, the registry and connector are gone, so the same connection is refused.
		container.stop();
		assertRefused(new Runnable() {
			public void run() {
				try {
					connect(port);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});

		// The same container starts again, now requiring admin/secret.
		ClusterNode.setJmxUser();
		ClusterNode.startup(container);
		assertMBeans(connect(port, "admin", "secret"), "nodeC");
		// A wrong password is refused both for the configured user and for the authenticator's
		// super-user name.
		for (final String user : new String[] { "admin", ManagementAuthenticator.SUPER_USER }) {
			assertRefused(new Runnable() {
				public void run() {
					try {
						connect(port, user, "wrong");
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
		container.stop();
		// without a user every client is let in
		assertNotNull(new ManagementAuthenticator().authenticate(new String[] { "any", "any" }));

		// a connector whose start failed (no RMI registry yet) starts when tried again
		int registryPort = freePort();
		final MBeanServerConnector connector = new MBeanServerConnector();
		// Nothing listens on the registry port yet, so the first start fails.
		connector.setServiceUrl("service:jmx:rmi://127.0.0.1/jndi/rmi://127.0.0.1:" + registryPort + "/jmxDefault");
		assertRefused(new Runnable() {
			public void run() {
				connector.start();
			}
		});
		Registry registry = LocateRegistry.createRegistry(registryPort);
		connector.start();
		connector.stop();
		UnicastRemoteObject.unexportObject(registry, true);
	}

	@Test
	public void job2_domainLoadUpdateSaveAndStartupModes() throws Exception {
		int port = freePort();
		// No admin address and timestamp 5. The only server shares this node's IP and admin port
		// and is expected to be the current server.
		String xml = "<domain timestamp=\"5\"><groups><group name=\"g1\"><servers><server name=\"s9\" groupName=\"g1\" ip=\"127.0.0.1\" adminPort=\""
				+ port + "\" jmxUsername=\"admin\" jmxPassword=\"secret\"/></servers></group></groups></domain>";
		File file = new File(ClusterNode.node("nodeD", port, 18084, 2, xml), "conf/ixvavia.platform.component.cluster.xml");
		InternalDomainManager.clearDomain();
		InternalDomainManager.init();
		DomainManager manager = DomainManager.getInstance();
		assertEquals("s9", manager.getCurrentServer().getName());
		assertFalse(manager.getCurrentServer().isAdminServer());
		assertEquals("secret", manager.getDomain().getServer("s9").getJmxPassword());
		String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// After init, the file holds the password encrypted behind a {3DES} prefix, while
		// getJmxPassword still returns the plain text.
		assertTrue(saved, saved.contains("jmxPassword=\"{3DES}") && !saved.contains("\"secret\""));

		// This model keeps the loaded timestamp, so updateDomain ignores it and "old" never
		// appears.
		DomainModel older = manager.getDomain();
		older.addServer(new ServerModel("old"));
		manager.updateDomain(older);
		assertNull(manager.getDomain().getServer("old"));
		DomainModel newer = manager.getDomain();
		ServerModel added = new ServerModel("new");
		added.setIp("127.0.0.1");
		added.setJmxPassword("pw2");
		newer.addServer(added);
		// A newer timestamp is accepted, and the server "new" is kept.
		newer.updateTimestamp();
		manager.updateDomain(newer);
		assertNotNull(manager.getDomain().getServer("new"));

		// Reloads the saved file in startup mode 1, as the admin server. The domain's admin
		// address becomes this node's and is written back to the file, while stored passwords read
		// back decrypted.
		ClusterNode.node("nodeD", port, 18084, 1, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		InternalDomainManager.clearDomain();
		InternalDomainManager.init();
		DomainModel read = manager.getDomain();
		assertEquals("pw2", read.getServer("new").getJmxPassword());
		assertEquals("secret", read.getServer("s9").getJmxPassword());
		assertTrue(manager.getCurrentServer().isAdminServer());
		assertEquals("127.0.0.1", read.getAdminServerIP());
		assertEquals(port, read.getAdminServerPort());
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("adminServerPort=\"" + port + "\""));

		// a server without an app name sorts before one with it
		ServerModel named = new ServerModel("named");
		named.setAppName("app");
		assertTrue(named.compareTo(added) > 0 && added.compareTo(named) < 0);
	}

	@Test
	public void job3_remoteApplicationMBean() throws Throwable {
		// Reaches node B over JMX with admin/secret and checks what B reports about its own setup,
		// against the values ClusterNode.main gave it.
		ApplicationMBean b = ApplicationHelper.getApplicationMBean("127.0.0.1", portB, "admin", "secret", "nodeB");
		assertEquals(18082, b.getHttpPort());
		File homeB = new File("target/cluster/nodeB" + portB).getAbsoluteFile();
		assertEquals(homeB.getPath() + "/conf", b.getApplicationConfig());
		assertEquals(Collections.singletonList(new File(homeB, "logs/nodeB.log").getPath()), Arrays.asList(b.listLogFiles()));
		assertEquals("s2", b.getDomain().getServer("s2").getName());
		assertNotNull(b.getStartupTime());
		try {
			// The same lookup with a wrong password must throw.
			ApplicationHelper.getApplicationMBean("127.0.0.1", portB, "admin", "wrong", "nodeB");
			fail("wrong password accepted");
		} catch (RuntimeException expected) {
		}
	}

	/**
	 * Builds a caller for target t1 in cluster c1. getClustered returns null, and mode chooses
	 * synchronous or asynchronous delivery.
	 */
	private static ClusterCaller caller(final String mode) {
		ClusterProperty property = new ClusterProperty() {
			public String getTargetName() {
				return "t1";
			}

			public String getClusterName() {
				return "c1";
			}

			public Boolean getClustered() {
				return null;
			}

			public String getCacheMode() {
				return mode;
			}
		};
		return ClusterServiceFactoryManager.getDefaultClusterServiceFactory()
				.getClusterService(ClusterHelper.getClusterName(property)).getClusterCaller(property);
	}

	@Test
	public void job4_clusterCallSyncAndAsync() throws Exception {
		startNodeA();
		// Node A also registers t1, so a call reaches both nodes.
		LocalClusterTargetRegistry.getInstance().register(new NodeTarget());
		Method call = NodeTarget.class.getMethod("call", String.class);
		List<Response> responses = caller("REPL_SYNC").callRemoteMethod("c1", "t1", call, new Object[] { "x" });
		// One response per node: A's is marked self and has port A; B's has port B and B's value.
		assertEquals(2, responses.size());
		for (Response response : responses) {
			assertNull(response.getThrowable());
			assertEquals("127.0.0.1", response.getIp());
			if (response.isSelf()) {
				assertEquals(portA, response.getPort());
			} else {
				assertEquals(portB, response.getPort());
				assertEquals("nodeB:x", response.getValue());
			}
		}

		// java.lang.Object is not Serializable, so node B's part of the call fails and its
		// response carries only the throwable. The test takes B's response as the second one.
		Response failed = caller("REPL_SYNC").callRemoteMethod("c1", "t1", call, new Object[] { new Object() }).get(1);
		assertTrue(failed.getThrowable() != null && failed.getValue() == null && failed.getPort() == portB);

		// An asynchronous call returns no responses. The loop then asks B's target until it
		// reports xy, allowing 20 seconds for the asynchronous call to arrive.
		assertTrue(caller("REPL_ASYNC").callRemoteMethod("c1", "t1", call, new Object[] { "y" }).isEmpty());
		Method received = NodeTarget.class.getMethod("received");
		for (long end = System.currentTimeMillis() + 20000;;) {
			List<Response> b = caller("REPL_SYNC").callRemoteMethod("c1", "t1", received, new Object[0]);
			// Picks B's response, which is whichever one is not marked self.
			if ("xy".equals(b.get(b.get(0).isSelf() ? 1 : 0).getValue())) {
				break;
			}
			assertTrue("async call did not arrive", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}

		// a stopped cluster service starts again on the next call
		ClusterServiceFactoryManager.getDefaultClusterServiceFactory().getClusterService("c1").stop();
		// Two responses show both nodes are reached after the restart.
		assertEquals(2, caller("REPL_SYNC").callRemoteMethod("c1", "t1", received, new Object[0]).size());
	}

	@Test
	public void job5_setServerActiveFiresLifecycleEvents() throws Throwable {
		startNodeA();
		final List<String> events = new ArrayList<String>();
		ServerLifecycleListener listener = new ServerLifecycleListener() {
			public void handleEvent(ServerLifecycleEvent event) {
				events.add(event.getEventType() + ":" + event.getServerName());
			}
		};
		// Records each event as type:server name.
		ServerLifecycleListenerManager.getRegistry().registerServerLifecycleListener(listener);
		ApplicationMBean a = ApplicationHelper.getApplicationMBean("127.0.0.1", portA, "admin", "secret", "nodeA");
		// Marking s2 inactive and then active must fire a stop event followed by a startup event.
		a.setServerActive("s2", false, new Date());
		assertFalse(DomainManager.getInstance().getDomain().getServer("s2").isActive());
		a.setServerActive("s2", true, new Date());
		assertTrue(DomainManager.getInstance().getDomain().getServer("s2").isActive());
		// Removed before the check so no later event can join the list.
		ServerLifecycleListenerManager.getRegistry().unregisterServerLifecycleListener(listener);
		assertEquals(Arrays.asList(ServerLifecycleEvent.EVENT_TYPE_STOP + ":s2", ServerLifecycleEvent.EVENT_TYPE_STARTUP + ":s2"), events);
	}

	/**
	 * Node B's consumer and an extra one answer a remote member; a foreign MBean under their name
	 * fails the probe, and a consumer gone after the first answer makes the member retry.
	 */
	@Test
	public void job6_remoteMemberWithFailingMBeans() throws Exception {
		startNodeA();
		JMXConnector connector = connect(portB, "admin", "secret");
		MBeanServerConnection mbs = connector.getMBeanServerConnection();
		// foreign is a Timer MBean under a consumer-style name on node B, which must not break the
		// call. extra is a second, working consumer.
		ObjectName foreign = new ObjectName("cap:type=management,appName=foreign,name=ClusterNotifierMBean");
		ObjectName extra = new ObjectName("cap:type=management,appName=extra,name=ClusterNotifierMBean");
		mbs.createMBean("javax.management.timer.Timer", foreign);
		mbs.createMBean(ClusterMessageConsumer.class.getName(), extra);
		ClusterMember member = new ClusterMember("c1", "s2", "127.0.0.1", portB, null);
		ClusterMessage message = new ClusterMessage("s1", true, "c1", "t1", NodeTarget.class.getMethod("received"), new Object[0]);
		// Two answers come back, from node B's own consumer and from extra; the foreign MBean adds
		// none.
		assertEquals(2, member.sendMessage(message).size());

		mbs.unregisterMBean(foreign);
		// the member asks the consumers from the last one found to the first
		ObjectName askedLast = ObjectNameFactory.findObjectNames(mbs,
				new ObjectName("cap:type=management,name=ClusterNotifierMBean,*"))[0];
		// Removing the consumer that is asked last leaves one working consumer, so a single answer
		// comes back.
		mbs.unregisterMBean(askedLast);
		assertEquals(1, member.sendMessage(message).size());
		// Restores the removed consumer and drops extra, so node B ends with its original MBeans.
		mbs.createMBean(ClusterMessageConsumer.class.getName(), askedLast);
		mbs.unregisterMBean(extra);
		connector.close();
	}

	@Test
	public void job7_clusterCallWhileTargetsChange() throws Exception {
		// A second thread removes and re-adds twenty c2 targets in a tight loop while this thread
		// calls the cluster for two seconds. The test passes if no call throws.
		final LocalClusterTargetRegistry registry = LocalClusterTargetRegistry.getInstance();
		final List<ClusterTarget> targets = new ArrayList<ClusterTarget>();
		for (int i = 0; i < 20; i++) {
			final String name = "t" + i;
			targets.add(new NodeTarget() {
				public String getClusterName() {
					return "c2";
				}

				public String getName() {
					return name;
				}
			});
		}
		Thread changer = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					for (ClusterTarget target : targets) {
						registry.unRegister(target);
						registry.register(target);
					}
				}
			}
		};
		changer.start();
		try {
			for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end;) {
				registry.callMethodInCluster("c2", null, "received", new Class[0], new Object[0], false);
			}
		} finally {
			// Interrupting ends the changer's loop at its next check, and join waits so no
			// registry changes outlive the test.
			changer.interrupt();
			changer.join();
		}
	}
}
