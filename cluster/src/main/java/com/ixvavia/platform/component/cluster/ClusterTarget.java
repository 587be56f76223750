/*
 * An object that joins a named cluster under its own name; LocalClusterTargetRegistry files it by
 * both names.
 */
package com.ixvavia.platform.component.cluster;

public interface ClusterTarget {
  public String getClusterName();

  public String getName();
}
