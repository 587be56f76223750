/*
 * Lifecycle contract of a cluster service that hands out a ClusterCaller for a ClusterProperty.
 */
package com.ixvavia.platform.component.cluster;

public interface ClusterService {
	public void start();
	
	public boolean isStarted();
	
	public void stop();

	public ClusterCaller getClusterCaller(ClusterProperty clusterProperty);
}
