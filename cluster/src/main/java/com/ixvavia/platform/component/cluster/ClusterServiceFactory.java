package com.ixvavia.platform.component.cluster;

/**
 * Implementations are looked up by getType(); the manager keeps one factory per type.
 */
public abstract interface ClusterServiceFactory {
  public abstract String getServiceKey(ClusterProperty paramClusterProperty);

  public abstract ClusterService getClusterService(String paramString);

  public abstract ClusterService getExistedClusterService(String paramString);

  public abstract void destroyAll();

  public abstract int getType();
}
