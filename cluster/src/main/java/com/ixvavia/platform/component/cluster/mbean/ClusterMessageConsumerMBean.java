/*
 * Remote interface of the cluster message consumer, named ClusterNotifierMBean; ClusterMBeanHelper
 * builds proxies of it so one server can deliver messages, batches and startup notices to another.
 */
package com.ixvavia.platform.component.cluster.mbean;

import com.ixvavia.platform.component.cluster.ClusterMessage;
import com.ixvavia.platform.component.cluster.Response;
import com.ixvavia.platform.component.cluster.annotation.MBean;
import com.ixvavia.platform.component.cluster.domain.ServerModel;

import java.util.List;

/** 
 * <p>Description: [集群消息消费MBean]</p>
 */

@MBean(name = "ClusterNotifierMBean")
public interface ClusterMessageConsumerMBean {

	/**
	 * In ClusterMessageConsumer, only synchronous messages return responses; asynchronous ones
	 * return null.
	 */
	public List<Response> processMessage(ClusterMessage message);

	public void processMessages(ClusterMessage[] messages);

	public boolean isClusterMember(String clusterName);

	public void clusterMemberStartupNotify(String clusterName,
			ServerModel server);
}
