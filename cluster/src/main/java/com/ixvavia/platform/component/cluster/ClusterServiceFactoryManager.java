/*
 * Keeps one process-wide registry of ClusterServiceFactory objects in a static map keyed by each
 * factory's int type. Class initialization registers one MBeanServiceFactory, which
 * getDefaultClusterServiceFactory later looks up by MBEAN_SERVICE_TYPE. Other factories can be
 * added or removed by type at any time.
 */
package com.ixvavia.platform.component.cluster;

import com.ixvavia.platform.component.cluster.mbean.MBeanServiceFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ClusterServiceFactoryManager {
  /**
   * Holds one factory per type: registering a second factory with the same type replaces the
   * first.
   */
  private static Map<Integer, ClusterServiceFactory> clusterServiceFactories = new HashMap<Integer, ClusterServiceFactory>();

  static {
    // The factory is filed under the type it reports, so the default lookup finds it only if that
    // type equals MBEAN_SERVICE_TYPE.
    ClusterServiceFactory serviceFactory = new MBeanServiceFactory();
    registerClusterServiceFactory(serviceFactory.getType(), serviceFactory);
  }

  public static void registerClusterServiceFactory(
      int type,
      ClusterServiceFactory factory) {
    clusterServiceFactories.put(type, factory);
  }

  public static void unregisterClusterServiceFactory(int type) {
    clusterServiceFactories.remove(type);
  }

  public static ClusterServiceFactory getDefaultClusterServiceFactory() {
    // Returns null once clear or unregisterClusterServiceFactory has removed that type.
    return clusterServiceFactories.get(MBeanServiceFactory.MBEAN_SERVICE_TYPE);
  }

  public static void clear() {
    clusterServiceFactories.clear();
  }

  /**
   * Asks every registered factory to destroy its services, but the factories stay registered; call
   * clear to drop them too.
   */
  public static void destroyAll() {
    Iterator<Map.Entry<Integer, ClusterServiceFactory>> it =
        clusterServiceFactories.entrySet().iterator();

    while (it.hasNext()) {
      Map.Entry<Integer, ClusterServiceFactory> entry = it.next();

      ClusterServiceFactory factory = entry.getValue();

      factory.destroyAll();
    }
  }
}
