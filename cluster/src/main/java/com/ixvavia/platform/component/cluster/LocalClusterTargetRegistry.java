/*
 * A singleton that keeps this server's participants in each named cluster and calls a method by
 * name on all of them. Targets are filed in a two-level map, cluster name then target name, which
 * register and unRegister change under the instance lock. callMethodInCluster copies a cluster's
 * targets under that lock, invokes the method on each one outside it, and collects one Response
 * per target. callMethodBlockInClusterAsync feeds it a batch of ClusterMessage values. The
 * registry's name is built once from ServerContext and the appname environment property.
 */
package com.ixvavia.platform.component.cluster;

import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.utils.ClassUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalClusterTargetRegistry {
	private static Logger log = LoggerFactory
			.getLogger(LocalClusterTargetRegistry.class);

	/**
	 * Maps cluster name to (target name to target). An inner map is created on the first register
	 * for its cluster and is never removed, even when it becomes empty.
	 */
	private Map<String, Map<String, ClusterTarget>> clusterTargetMap = new HashMap<String, Map<String, ClusterTarget>>();

	/**
	 * Created eagerly when the class loads, so the first use of this class also builds
	 * ServerContext; a failure there fails class initialization.
	 */
	private static LocalClusterTargetRegistry INSTANCE = new LocalClusterTargetRegistry();

	private String name;

	private LocalClusterTargetRegistry() {
		// Builds a name such as "S[I:7001]_A" for server name S, local IP I, admin port 7001 and
		// appname property A.
		StringBuffer buf = new StringBuffer();

		ServerContext context = ServerContext.getInstance();

		buf.append(context.getServerName());
		buf.append("[");
		buf.append(context.getLocalIP());
		buf.append(":");
		buf.append(context.getAdminPort());
		buf.append("]_");
		buf.append(EnvironmentHolder.getProperty("com.ixvavia.platform.appname"));

		this.name = buf.toString();

		log.debug("new " + this);
	}

	public static LocalClusterTargetRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the registry's own inner map, not a copy, or null for a cluster that was never
	 * registered.
	 */
	public Map<String, ClusterTarget> getClusterTargets(String clusterName) {
		return this.clusterTargetMap
				.get(clusterName);
	}

	public synchronized void register(ClusterTarget targetObject) {
		if (targetObject == null) {
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Register IClusterTarget: "
					+ targetObject.getClusterName() + "--"
					+ targetObject.getName());
		}

		Map<String, ClusterTarget> targetMap = this.clusterTargetMap
				.get(targetObject.getClusterName());

		if (targetMap == null) {
			targetMap = new HashMap<String, ClusterTarget>();
			this.clusterTargetMap.put(targetObject.getClusterName(), targetMap);
		}

		// A target with the same name in the same cluster replaces the earlier one.
		targetMap.put(targetObject.getName(), targetObject);
	}

	public synchronized void unRegister(ClusterTarget targetObject) {
		if (targetObject == null) {
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Unregister IClusterTarget: "
					+ targetObject.getClusterName() + "--"
					+ targetObject.getName());
		}

		Map<String, ClusterTarget> targetMap = this.clusterTargetMap
				.get(targetObject.getClusterName());

		// An unknown cluster has nothing to remove. The inner map stays in place even when this
		// removes its last target.
		if (targetMap == null) {
			return;
		}

		targetMap.remove(targetObject.getName());
	}

	/**
	 * Runs each message through callMethodInCluster one after another on the calling thread, in
	 * array order, and discards the returned responses.
	 */
	public void callMethodBlockInClusterAsync(ClusterMessage[] messages,
			boolean isLocal) {
		for (ClusterMessage msg : messages) {

			String clusterName = msg.getClusterName();
			String selfTargetName = msg.getSelfTargetName();
			ClusterMethod method = msg.getMethod();

			Object[] args = msg.getArgs();

			callMethodInCluster(clusterName, selfTargetName,
					method.getMethodName(), method.getParameterTypes(), args,
					isLocal);
		}
	}

	public static final String METHOD_HAS_CLUSTER_TARGET = "hasClusterTarget";

	public List<Response> callMethodInCluster(String clusterName,
			String selfTargetName, String methodName, Class[] types,
			Object[] args, boolean isLocal) {

		if (log.isDebugEnabled() && !METHOD_HAS_CLUSTER_TARGET.equals(methodName)) {
			StringBuilder buf = new StringBuilder();
			buf.append("callMethodInCluster(): clusterName=").append(clusterName);
			buf.append(" selfTargetName=").append(selfTargetName);
			buf.append(" method_name=").append(methodName);
			buf.append(" isLocal=").append(isLocal);
			log.debug(buf.toString());
		}
		List<Response> responseList = new ArrayList<Response>();
		// A null method name, like an unknown cluster below, yields an empty list rather than
		// null.
		if (methodName == null) {
			return responseList;
		}

		Map<String, ClusterTarget> targetMap = null;
		synchronized (this) {
			targetMap = this.clusterTargetMap
					.get(clusterName);
		}

		if (targetMap == null) {
			return responseList;
		}

		// The hasClusterTarget probe is answered here without calling any target. It returns one
		// Response saying whether the cluster has targets, stamped with this server's local IP and
		// admin port.
		if (methodName.equals(METHOD_HAS_CLUSTER_TARGET)) {
			Response resp = new Response();
			if (targetMap != null && targetMap.size() > 0) {
				resp.setValue(Boolean.TRUE);
			} else {
				resp.setValue(Boolean.FALSE);
			}

			resp.setIp(ServerContext.getInstance().getLocalIP());
			resp.setPort(ServerContext.getInstance().getAdminPort());
			resp.setCluster(clusterName);

			responseList.add(resp);

			return responseList;
		}

		// register and unRegister change the map under this lock, so read it under the lock too
		// and call the targets outside it.
		ClusterTarget selfTarget = null;
		List<ClusterTarget> targets = null;
		synchronized (this) {
			if (selfTargetName != null) {
				selfTarget = targetMap.get(selfTargetName);
			}
			targets = new ArrayList<ClusterTarget>(targetMap.values());
		}

		Object ret = null;
		// Example: targets A and B with selfTargetName "A" and isLocal true give two responses, A
		// marked self with no value and B holding B's result. With isLocal false, both are
		// invoked.
		for (ClusterTarget target : targets) {
			Response resp = new Response();

			resp.setCluster(clusterName);
			resp.setTargetName(target.getName());
			resp.setLocal(isLocal);

			// The comparison is by reference, so only the exact object registered under
			// selfTargetName is skipped.
			if ((!isLocal) || (selfTarget == null) || (selfTarget != target)) {
				resp.setSelf(false);
				try {
					ret = ClassUtils.invokeMethod(target, methodName, types,
							args);
					resp.setValue(ret);
				} catch (Throwable t) {
					log.error("Fails to invoke method " + methodName, t);

					resp.setThrowable(t);
				}
			} else {
				resp.setSelf(true);
			}

			responseList.add(resp);
		}
		return responseList;
	}

	/**
	 * Returns false for an unknown cluster, and also for a cluster whose targets have all been
	 * unregistered, since its empty inner map remains.
	 */
	public boolean hasClusterTarget(String clusterName) {
		Map<String, ClusterTarget> targetMap = this.clusterTargetMap
				.get(clusterName);

		if (targetMap == null) {
			return false;
		}

		if (targetMap.size() < 1) {
			return false;
		}

		return true;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Replaces the name built in the constructor; toString shows the new value.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return this.name + "' LocalClusterTargetRegistry";
	}
}
