/*
 * Receives cluster messages sent to this server and routes each one to the local cluster service
 * named by the message. Messages for a cluster that has no existing service here are dropped.
 * Synchronous messages run at once through LocalClusterTargetRegistry and return their responses.
 * Asynchronous ones go to the service's own member and return null.
 */
package com.ixvavia.platform.component.cluster.mbean;

import com.ixvavia.platform.component.cluster.ClusterMember;
import com.ixvavia.platform.component.cluster.ClusterMessage;
import com.ixvavia.platform.component.cluster.ClusterServiceFactoryManager;
import com.ixvavia.platform.component.cluster.LocalClusterTargetRegistry;
import com.ixvavia.platform.component.cluster.Response;
import com.ixvavia.platform.component.cluster.domain.ServerModel;

import java.util.List;

/** 
 * <p>Description: [集群消息消费者]</p>
 */

public class ClusterMessageConsumer implements ClusterMessageConsumerMBean {
	
	@Override
	public List<Response> processMessage(ClusterMessage message) {
		String clusterName = message.getClusterName();
		MBeanClusterService service = (MBeanClusterService)ClusterServiceFactoryManager.getDefaultClusterServiceFactory().getExistedClusterService(clusterName);
		if(service != null){
			if(message.isSync()){
				// Runs the named method with the message's parameter types and arguments on the
				// locally registered targets, and returns their responses to the remote caller.
				return LocalClusterTargetRegistry.getInstance().callMethodInCluster(clusterName, null, 
						message.getMethod().getMethodName(), message.getMethod().getParameterTypes(), 
						message.getArgs(), false);
			}else{
				ClusterMember targetMember = service.getSelfMember();
				targetMember.receiveMessage(message);
			}
		}
		return null;
	}

	@Override
	public void processMessages(ClusterMessage[] messages) {
		if(messages == null || messages.length == 0){
			return;
		}
		// The whole batch is routed by the first message's cluster name, so one array must not mix
		// clusters.
		String clusterName = messages[0].getClusterName();
		MBeanClusterService service = (MBeanClusterService)ClusterServiceFactoryManager.getDefaultClusterServiceFactory().getExistedClusterService(clusterName);
		if(service != null){
			ClusterMember targetMember = service.getSelfMember();
			// A service with no self member drops the batch silently.
			if(targetMember != null){
				for(ClusterMessage msg : messages){
					targetMember.receiveMessage(msg);
				}
			}
		}
	}

	@Override
	public boolean isClusterMember(String clusterName) {
		// True only when a local target is registered under that cluster name.
		return LocalClusterTargetRegistry.getInstance().hasClusterTarget(clusterName);
	}

	@Override
	public void clusterMemberStartupNotify(String clusterName,
			ServerModel server) {
		MBeanClusterService service = (MBeanClusterService)ClusterServiceFactoryManager.getDefaultClusterServiceFactory().getExistedClusterService(clusterName);
		if(service == null){
			return;
		}
		String serverName = server.getName();
		ClusterMember member = service.getClusterMember(serverName);
		// An unknown server is added first, so the refresh that follows acts on a member the
		// service knows.
		if(member == null){
			service.addClusterMember(serverName);
		}
		service.refreshClusterMember(serverName);
	}
}
