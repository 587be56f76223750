/*
 * Defines a factory that gives out ClusterService objects by cluster name and reports an int type
 * used to register it.
 */
package com.ixvavia.platform.component.cluster;

public interface ClusterServiceFactory {
  public String getServiceKey(ClusterProperty clusterProperty);

  public ClusterService getClusterService(String clusterName);

  public ClusterService getExistedClusterService(String clusterName);

  public void destroyAll();

  public int getType();
}
