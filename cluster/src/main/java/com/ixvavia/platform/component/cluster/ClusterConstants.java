/*
 * Holds defaults: server and domain names, the two startup mode codes and a management MBean type.
 */
package com.ixvavia.platform.component.cluster;

public interface ClusterConstants {

    String DEFAULT_SERVER_NAME = "localServer";

    int SERVER_STARTUP_MODE_AS_ADMIN = 1;

    int SERVER_STARTUP_MODE_AS_MANAGED = 2;

    String MBEAN_TYPE_MANAGEMENT = "management";

    String DEFAULT_DOMAIN_NAME = "RJDomain";
}
