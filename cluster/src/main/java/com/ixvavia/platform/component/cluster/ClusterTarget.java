package com.ixvavia.platform.component.cluster;

/**
 * The registry groups targets by cluster name, then keys them by name.
 */
public abstract interface ClusterTarget {
  public abstract String getClusterName();

  public abstract String getName();
}
