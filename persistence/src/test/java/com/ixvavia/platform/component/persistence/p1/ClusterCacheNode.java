package com.ixvavia.platform.component.persistence.p1;

import com.ixvavia.platform.component.cluster.ServerContext;
import com.ixvavia.platform.component.cluster.domain.InternalDomainManager;
import com.ixvavia.platform.component.cluster.managent.MBeanServiceContainer;
import com.ixvavia.platform.component.cluster.mbean.ApplicationMBean;
import com.ixvavia.platform.component.common.Environment;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.persistence.EntityManagerExt;
import com.ixvavia.platform.component.persistence.mapping.MappingEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Test fixture: a cluster node on 127.0.0.1 (startup mode 2, group g1 of servers s1 = nodeA and
 * s2 = nodeB) using unit p1cluster (MariaDB, clustered local query cache); as main, node B in a
 * child JVM that runs the query once, then an update through its entity manager on each line "update".
 */
class ClusterCacheNode {
	private static final String DOMAIN = "<domain name=\"Domain\" timestamp=\"1\" timeout=\"3000\" adminServerIP=\"127.0.0.1\" adminServerPort=\"%1$d\" adminAppName=\"nodeA\">\n"
			+ " <groups><group name=\"g1\"><servers>\n"
			+ "  <server name=\"s1\" groupName=\"g1\" ip=\"127.0.0.1\" adminPort=\"%1$d\" appName=\"nodeA\" jmxUsername=\"admin\" jmxPassword=\"admin\"/>\n"
			+ "  <server name=\"s2\" groupName=\"g1\" ip=\"127.0.0.1\" adminPort=\"%2$d\" appName=\"nodeB\" jmxUsername=\"admin\" jmxPassword=\"admin\"/>\n"
			+ " </servers></group></groups>\n</domain>\n";

	/** Sets the node's environment and domain file under home and starts its MBeanServiceContainer. */
	static MBeanServiceContainer start(String app, File home, int port, int portA, int portB) throws Exception {
		new File(home, "conf").mkdirs();
		Files.write(new File(home, "conf/ixvavia.platform.component.cluster.xml").toPath(),
				String.format(DOMAIN, portA, portB).getBytes(StandardCharsets.UTF_8));
		String units = "ixvavia.platform.component.persistence.xml"; // read from the home's conf/ once it is set
		Files.copy(ClusterCacheNode.class.getResourceAsStream("/" + units), new File(home, "conf/" + units).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		String p = "com.ixvavia.platform.";
		Environment env = new Environment();
		env.put(p + "appname", app);
		env.put(p + "home", home.getPath());
		env.put(p + "server.home", home.getPath());
		env.put(p + "server.adminport", port);
		env.put(p + "server.jndiport", 0);
		env.put(p + "server.groupname", "g1");
		env.put(p + "server.startupmode", 2);
		EnvironmentHolder.setEnvironment(env);
		ServerContext.clear();
		InternalDomainManager.clearDomain();
		InternalDomainManager.init();
		// MBeanServiceContainer scans the context class loader, which must be a URLClassLoader.
		MBeanServiceContainer container = new MBeanServiceContainer();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL classes = ApplicationMBean.class.getProtectionDomain().getCodeSource().getLocation();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { classes }, loader));
		try {
			container.startup();
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
		return container;
	}

	static Object name(EntityManagerExt em) {
		MappingEntity row = (MappingEntity) em.createTempNamedNativeQuery("p1.clustered",
				"select NAME from P1_CLUSTER where ID = $ID", MappingEntity.class, null, null).setParameter("ID", 1)
				.getSingleResult();
		return row.getColumnValue("NAME");
	}

	/** args: admin port of A, admin port of B, home of B. */
	public static void main(String[] args) throws Exception {
		int portB = Integer.parseInt(args[1]);
		start("nodeB", new File(args[2]), portB, Integer.parseInt(args[0]), portB);
		EntityManagerExt em = P1.em("p1cluster");
		System.out.println("READY " + name(em));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if ("update".equals(line)) {
				P1.update(em, "update P1_CLUSTER set NAME = 'c'");
				System.out.println("DONE");
			}
		}
		System.exit(0);
	}
}
