/*
 * Serializable description of one cluster call: the sending server, the cluster and target it
 * addresses, the method as a ClusterMethod with its arguments, and whether the caller waits for
 * it. Every instance gets a random UUID messageID from the no-argument constructor, which the full
 * constructor also runs, so messages built either way get distinct IDs.
 */
package com.ixvavia.platform.component.cluster;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.UUID;

public class ClusterMessage implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * @serial 
	 */
	private String serverName;
	/**
	 * @serial 
	 */
	private String clusterName;
	/**
	 * @serial 
	 */
	private String selfTargetName;
	/**
	 * @serial 
	 */
	private ClusterMethod method;
	/**
	 * @serial 
	 */
	private Object[] args;
	
	/**
	 * @serial 
	 */
	private String messageID;

	/**
	 * is the msg send sync
	 */
	private boolean isSync = false;

	public ClusterMessage() {
		messageID = UUID.randomUUID().toString();
	}

	public ClusterMessage(String serverName,boolean isSync,  String clusterName, String selfTargetName, Method method, Object[] args) {
		this();
		this.serverName = serverName;
		this.isSync = isSync;
		this.clusterName = clusterName;
		this.selfTargetName = selfTargetName;
		setMethod(method);
		this.args = args;
	}	
	
	public Object[] getArgs() {
		return args;
	}
	public void setArgs(Object[] args) {
		this.args = args;
	}
	public String getClusterName() {
		return clusterName;
	}
	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}
	
	public String getMessageID() {
		return messageID;
	}
	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}
	public ClusterMethod getMethod() {
		return method;
	}
	/**
	 * Keeps declaring class, name and parameter types instead of the reflective Method, which is
	 * not Serializable; a null method throws NullPointerException.
	 */
	public void setMethod(Method method) {
		this.method = new ClusterMethod(method.getDeclaringClass(), method.getName(), 
				method.getParameterTypes());
	}
	
	public String getSelfTargetName() {
		return selfTargetName;
	}
	public void setSelfTargetName(String selfTargetName) {
		this.selfTargetName = selfTargetName;
	}
	
	public boolean isSync() {
		return isSync;
	}
	
	public void setSync(boolean isSync) {
		this.isSync = isSync;
	}
	
	public String getServerName() {
		return serverName;
	}
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	/**
	 * Reads method, so a message needs a method set before toString.
	 */
	public String toString() {
		return new StringBuilder("MSG[").append(method.getMethodName()).append("]_").append(
				clusterName).append(":").append(serverName).toString();
	}
}
