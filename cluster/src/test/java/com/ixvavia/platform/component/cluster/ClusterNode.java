package com.ixvavia.platform.component.cluster;

import com.ixvavia.platform.component.cluster.managent.MBeanServiceContainer;
import com.ixvavia.platform.component.cluster.mbean.ApplicationMBean;
import com.ixvavia.platform.component.common.Environment;
import com.ixvavia.platform.component.common.EnvironmentHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Test fixture: the environment of a node on 127.0.0.1, its domain file, and (as main) the managed
 * node B run in a child JVM: MBeanServiceContainer started, target t1 registered, cluster c1 started.
 */
public class ClusterNode {
	static final String DOMAIN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<domain name=\"Domain\" timestamp=\"1\" timeout=\"3000\" adminServerIP=\"127.0.0.1\" adminServerPort=\"%d\" adminAppName=\"nodeA\">\n"
			+ " <groups><group name=\"g1\"><servers>\n"
			+ "  <server name=\"s2\" groupName=\"g1\" ip=\"127.0.0.1\" adminPort=\"%d\" httpPort=\"18082\" appName=\"nodeB\" jmxUsername=\"admin\" jmxPassword=\"secret\"/>\n"
			+ " </servers></group></groups>\n</domain>\n";

	/** Sets the platform environment of a node and writes its domain file; returns its home. */
	static File node(String app, int adminPort, int httpPort, int mode, String domainXml) throws Exception {
		File home = new File("target/cluster/" + app + adminPort).getAbsoluteFile();
		new File(home, "conf").mkdirs();
		new File(home, "logs").mkdirs();
		Files.write(new File(home, "logs/" + app + ".log").toPath(), new byte[0]);
		Files.write(new File(home, "conf/ixvavia.platform.component.cluster.xml").toPath(),
				domainXml.getBytes(StandardCharsets.UTF_8));
		String p = "com.ixvavia.platform.";
		Environment env = new Environment();
		env.put(p + "appname", app);
		env.put(p + "home", home.getPath());
		env.put(p + "server.home", home.getPath());
		env.put(p + "server.localip", "127.0.0.1");
		env.put(p + "server.adminport", adminPort);
		env.put(p + "server.httpport", httpPort);
		env.put(p + "server.jndiport", 0);
		env.put(p + "server.startupmode", mode);
		EnvironmentHolder.setEnvironment(env);
		ServerContext.clear();
		return home;
	}

	static void setJmxUser() {
		Environment env = new Environment();
		env.put("com.ixvavia.platform.server.jmx.username", "admin");
		env.put("com.ixvavia.platform.server.jmx.password", "secret");
		EnvironmentHolder.setEnvironment(env);
		ServerContext.clear();
	}

	/** The platform's default environment names a JMX user; this node runs without one. */
	static void removeJmxUser() throws Exception {
		Field field = EnvironmentHolder.class.getDeclaredField("env");
		field.setAccessible(true);
		Map<?, ?> env = (Map<?, ?>) field.get(null);
		env.remove("com.ixvavia.platform.server.jmx.username");
		env.remove("com.ixvavia.platform.server.jmx.password");
		ServerContext.clear();
	}

	/** MBeanServiceContainer scans the context class loader, which must be a URLClassLoader. */
	static void startup(MBeanServiceContainer container) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL classes = ApplicationMBean.class.getProtectionDomain().getCodeSource().getLocation();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { classes }, loader));
		try {
			container.startup();
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	/** args: admin port of A, admin port of B. */
	public static void main(String[] args) throws Exception {
		int portA = Integer.parseInt(args[0]);
		int portB = Integer.parseInt(args[1]);
		node("nodeB", portB, 18082, 2, String.format(DOMAIN, portA, portB));
		setJmxUser();
		MBeanServiceContainer container = new MBeanServiceContainer();
		startup(container);
		LocalClusterTargetRegistry.getInstance().register(new NodeTarget());
		ClusterServiceFactoryManager.getDefaultClusterServiceFactory().getClusterService("c1").start();
		System.out.println("READY");
		while (System.in.read() != -1) {
		}
		container.stop();
		System.exit(0);
	}
}
