/*
 * Runs two cluster nodes. This JVM starts node A, prepares P1_CLUSTER, then launches
 * ClusterCacheNode.main as node B in a child process and drives it through its standard input and
 * output. A's reads are checked at three points: after B's READY, after a direct JDBC change, and
 * after B reports DONE for its update. The finally block always closes B's input, waits for B and
 * stops A's container.
 */
package com.ixvavia.platform.component.persistence.p1;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.cluster.managent.MBeanServiceContainer;
import com.ixvavia.platform.component.persistence.EntityManagerExt;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Clustered local query cache in INVALIDATION_SYNC mode: node A (this JVM) keeps its cached result
 * until an update through node B's entity manager (a child JVM) invalidates it.
 */
public class ClusteredQueryCacheTest {

	/**
	 * Port 0 lets the system pick a free port; the socket is closed and its number is used as a
	 * node's admin port.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Reads node B's output up to a line starting with prefix. */
	private static void await(BufferedReader out, String prefix) throws Exception {
		// A null line means B's output has ended, which drops to the fail below.
		for (String line; (line = out.readLine()) != null;) {
			if (line.startsWith(prefix)) {
				return;
			}
		}
		fail("node B ended before " + prefix);
	}

	@Test
	public void cachedResultStaysUntilAnotherNodeUpdates() throws Exception {
		int portA = freePort();
		int portB = freePort();
		File homeB = new File("cluster/nodeB").getAbsoluteFile();
		// Node A passes its own port as portA, so the domain file it writes names A's and B's
		// admin ports.
		MBeanServiceContainer container = ClusterCacheNode.start("nodeA", new File("cluster/nodeA").getAbsoluteFile(),
				portA, portA, portB);
		EntityManagerExt em = P1.em("p1cluster");
		P1.update(em, "create table if not exists P1_CLUSTER (ID int primary key, NAME varchar(20))");
		P1.update(em, "delete from P1_CLUSTER");
		P1.update(em, "insert into P1_CLUSTER values (1, 'a')");

		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// Gives the child this JVM's own arguments, so both nodes run with the same settings.
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.add("-Djava.rmi.server.hostname=127.0.0.1");
		// Uses surefire.test.class.path when it is set and falls back to java.class.path
		// otherwise.
		cmd.addAll(Arrays.asList("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				ClusterCacheNode.class.getName(), "" + portA, "" + portB, homeB.getPath()));
		homeB.mkdirs(); // its own working directory, for its own transaction log
		// redirectErrorStream merges B's error output into the stream that await reads.
		Process nodeB = new ProcessBuilder(cmd).directory(homeB).redirectErrorStream(true).start();
		Writer in = new OutputStreamWriter(nodeB.getOutputStream());
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(nodeB.getInputStream()));
			// "READY a" means B's first query has run and saw name a.
			await(out, "READY a");
			assertEquals("a", ClusterCacheNode.name(em));

			Connection c = em.getDataSource().getConnection(); // behind the caches' back
			c.createStatement().executeUpdate("update P1_CLUSTER set NAME = 'b'");
			c.close();
			// The database now holds b, so a here shows A answered from its own cache.
			assertEquals("a", ClusterCacheNode.name(em));

			in.write("update\n");
			in.flush();
			await(out, "DONE");
			// c shows that B's update invalidated A's cached entry, so A reads the database again.
			assertEquals("c", ClusterCacheNode.name(em));
		} finally {
			// Closing B's input makes its readLine return null, so B leaves its loop and calls
			// System.exit.
			in.close();
			if (!nodeB.waitFor(30, TimeUnit.SECONDS)) {
				nodeB.destroyForcibly();
			}
			container.stop();
		}
	}
}
