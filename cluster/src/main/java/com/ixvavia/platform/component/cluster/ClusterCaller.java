/*
 * Declares invoking a reflected method on an application's target remotely, returning responses,
 * with a settable ClusterService.
 */
package com.ixvavia.platform.component.cluster;

import java.lang.reflect.Method;
import java.util.List;

public interface ClusterCaller {
	public void start();

	List<Response> callRemoteMethod(String appName, String targetName, Method method, Object[] arguments);

    void setClusterService(ClusterService cs);

    ClusterService getClusterService();
}
