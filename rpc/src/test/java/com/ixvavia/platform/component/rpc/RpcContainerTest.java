/*
 * Starts the rpc container once for the class, on a free port, from provider and consumer XML
 * copied into target/rpc-home, then calls its exports through RpcClient. Tests run in name order
 * because job4 rewrites the shared XML files and times its edits from the startup moment. Every
 * test shares the one container, which stop shuts down after all of them.
 */
package com.ixvavia.platform.component.rpc;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.common.Container;
import com.ixvavia.platform.component.common.Environment;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.rpc.client.RpcClient;
import com.ixvavia.platform.component.rpc.config.ConsumerRegistryManager;
import com.ixvavia.platform.component.rpc.config.ProviderRegistryManager;

import com.alibaba.dubbo.common.utils.NetUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Provider and consumer in one JVM: RpcContainer exports on 127.0.0.1, RpcClient calls over Dubbo.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RpcContainerTest {
	private static final String PKG = "com.ixvavia.platform.component.rpc.";
	private static Container container;
	private static File conf;
	private static int port;
	private static long started;

	@BeforeClass
	public static void startup() throws Exception {
		// Dubbo dials its cached local address (the first non-loopback one) for 127.0.0.1: keep it on loopback.
		Field localAddress = NetUtils.class.getDeclaredField("LOCAL_ADDRESS");
		localAddress.setAccessible(true);
		localAddress.set(null, InetAddress.getByName("127.0.0.1"));
		// Binding port 0 asks the system for a free port; the socket is closed at once so the
		// container can bind it.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		File home = new File("target/rpc-home").getAbsoluteFile();
		conf = new File(home, "conf");
		conf.mkdirs();
		// Each bundled XML is copied into conf with 20880 replaced by the chosen port.
		for (String kind : new String[] { "provider", "consumer" }) {
			write(kind, read(kind));
		}
		Environment env = new Environment();
		// The copied XML lives under this home, so the Environment is set before the container
		// starts.
		env.put("com.ixvavia.platform.home", home.getPath());
		env.put("com.ixvavia.platform.appname", "rpc-test");
		EnvironmentHolder.setEnvironment(env);

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL classes = EchoService.class.getProtectionDomain().getCodeSource().getLocation();
		// During startup the context loader is a child that also sees the test classes' location;
		// finally restores the old loader whether startup succeeds or throws.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { classes }, loader));
		try {
			container = ExtensionLoader.getExtensionLoader(Container.class).getExtension("rpc");
			container.startup();
			// Recorded after startup; job4 waits relative to this time.
			started = System.currentTimeMillis();
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	@AfterClass
	public static void stop() {
		container.stop();
	}

	/**
	 * Reads the bundled original each time, so every edit in job4 starts from unchanged XML, not
	 * the last copy written.
	 */
	private static String read(String kind) throws Exception {
		String name = "/rpc-home/conf/ixvavia.platform.component.rpc." + kind + ".xml";
		return new String(Files.readAllBytes(new File(RpcContainerTest.class.getResource(name).toURI()).toPath()),
				StandardCharsets.UTF_8);
	}

	private static void write(String kind, String xml) throws Exception {
		File file = new File(conf, "ixvavia.platform.component.rpc." + kind + ".xml");
		// Every 20880 is replaced here, so job4's added providerUrl also targets the chosen port,
		// while read still finds 20880 in the originals.
		Files.write(file.toPath(), xml.replace("20880", String.valueOf(port)).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void job1_exportsXmlServicesAndEveryServiceImplementation() {
		assertTrue(ProviderRegistryManager.containsKey(PKG + "GreetService", "1.0.0"));
		// Keys join interface and version with an underscore; EchoServiceImpl, lacking @Version,
		// is exported as 1.0.0.
		assertTrue(ProviderRegistryManager.getExportServices().get(PKG + "EchoService_1.0.0").getRef() instanceof EchoServiceImpl);
		assertTrue(ProviderRegistryManager.getExportServices().get(PKG + "EchoService_2.0.0").getRef() instanceof EchoServiceV2);
	}

	@Test
	public void job2_referenceFromConsumerXmlPicksImplementationByVersion() {
		// With no version the reference resolves to 1.0.0, served by EchoServiceImpl.
		assertEquals("v1:a", RpcClient.getReference(EchoService.class).echo("a"));
		assertEquals("v2:b", RpcClient.getReference(EchoService.class, "2.0.0").echo("b"));
	}

	@Test
	public void job3_referenceByDirectUrl() {
		// A direct dubbo URL on the chosen port reaches the provider without a consumer XML entry.
		GreetService greet = RpcClient.getReference("client", "dubbo://127.0.0.1:" + port, GreetService.class, null);
		assertEquals("hello bob", greet.greet("bob"));
	}

	@Test
	public void job4_changedXmlPickedUpByWatchers() throws Exception {
		String service = "<service interface=\"" + PKG + "GreetService\" implementation=\"" + PKG
				+ "GreetServiceImpl\" version=\"2.0.0\"/>";
		String reference = "<reference interface=\"" + PKG + "GreetService\" version=\"2.0.0\" providerUrl=\"dubbo://127.0.0.1:20880\"/>";
		// an edit that fails to load, read by the watchers' first check (60 s after the start), comes first
		write("provider", read("provider").replace("value=\"20880\"", "value=\"x\""));
		write("consumer", read("consumer").replace("value=\"N/A\"/>", "value=\"N/A\"/><property name=\"username\" value=\"a b\"/>"));
		// Waits until 61.5 s after startup so the 60 s check has read the failing edit before the
		// valid ones are written.
		Thread.sleep(Math.max(0, started + 61500 - System.currentTimeMillis()));
		write("provider", read("provider").replace("</ServiceConfig>", service + "</ServiceConfig>"));
		write("consumer", read("consumer").replace("</ReferenceConfig>", reference + "</ReferenceConfig>"));
		// The watchers get up to 90 s more to load both 2.0.0 entries, polled every half second.
		long deadline = System.currentTimeMillis() + 90000;
		while (!(ProviderRegistryManager.containsKey(PKG + "GreetService", "2.0.0")
				&& ConsumerRegistryManager.containsKey(PKG + "GreetService", "2.0.0"))) {
			assertTrue("watchers did not reload", System.currentTimeMillis() < deadline);
			Thread.sleep(500);
		}
		assertEquals("hello ann", RpcClient.getReference(GreetService.class, "2.0.0").greet("ann"));
	}

	@Test(expected = ServiceReferenceException.class)
	public void job5_unknownReferenceFails() {
		// No entry exists for 9.9.9 in either registry, so the lookup throws.
		RpcClient.getReference(GreetService.class, "9.9.9");
	}
}
