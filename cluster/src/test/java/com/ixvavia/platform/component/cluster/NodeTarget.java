package com.ixvavia.platform.component.cluster;

import com.ixvavia.platform.component.common.EnvironmentHolder;

/** Cluster target "t1" of cluster "c1": remembers what it was called with. */
public class NodeTarget implements ClusterTarget {
	private final StringBuffer received = new StringBuffer();

	public String getClusterName() {
		return "c1";
	}

	public String getName() {
		return "t1";
	}

	public String call(String arg) {
		received.append(arg);
		return EnvironmentHolder.getProperty("com.ixvavia.platform.appname") + ":" + arg;
	}

	public String received() {
		return received.toString();
	}
}
