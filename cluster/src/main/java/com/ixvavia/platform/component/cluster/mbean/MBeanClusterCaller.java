/*
 * Sends a method call to the rest of a cluster through an MBeanClusterService, using a per-caller
 * choice of synchronous or asynchronous delivery and a timeout. The service must be set before
 * start or callRemoteMethod is used, since both use it without a null check; callRemoteMethod
 * starts it if it is not already started.
 */
package com.ixvavia.platform.component.cluster.mbean;

import com.ixvavia.platform.component.cluster.ClusterCaller;
import com.ixvavia.platform.component.cluster.ClusterService;
import com.ixvavia.platform.component.cluster.Response;

import java.lang.reflect.Method;
import java.util.List;

/** 
 * <p>Description: [MBeanClusterCaller]</p>
 */

public class MBeanClusterCaller  implements ClusterCaller{
	
	private String clusterName;
	
	private boolean syncCallMode = false;
	
	/**
	 * Default of 15000, passed unchanged to invokeCallMethodInCluster on every call.
	 */
	private long callTimeOut = 15000;
	
	private MBeanClusterService clusterService;
	
	public MBeanClusterCaller(String clusterName){
		this.clusterName = clusterName;
	}
	
	public long getCallTimeOut(){
		return callTimeOut;
	}
	
	public void setCallTimeOut(long callTimeOut){
		this.callTimeOut = callTimeOut;
	}
	
	public boolean isSyncCallMode(){
		return syncCallMode;
	}
	
	public void setSyncCallMode(boolean syncCallMode){
		this.syncCallMode = syncCallMode;
	}
	
	public List<Response> callRemoteMethod(String clusterName, String selfTargetName,
			Method method, Object[] args){
		if(!clusterService.isStarted()){
			this.clusterService.start();
		}
		
		// getCacheMap 始终同步调用
		if(method.getName().equals("getCacheMap")){
			// Passes true in place of syncCallMode, so this one method ignores the caller's mode
			// setting.
			return this.clusterService.invokeCallMethodInCluster(true, callTimeOut, selfTargetName, method, args);
		}
		return this.clusterService.invokeCallMethodInCluster(syncCallMode, callTimeOut, selfTargetName, method, args);
	}
	
	/**
	 * Typed overload that takes the service without a cast; the interface overload below funnels
	 * other ClusterService types through a cast.
	 */
	public void setClusterService(MBeanClusterService clusterService){
		this.clusterService = clusterService;
	}
	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	@Override
	public void start() {
		clusterService.start();
	}

	@Override
	public void setClusterService(ClusterService clusterService) {
		// Any other ClusterService type fails the cast, and the failure is rethrown as
		// IllegalArgumentException; a null service passes the cast and is stored.
		try {
			this.clusterService = (MBeanClusterService)clusterService;
		} catch (Exception e) {
			throw new IllegalArgumentException("Only MBeanClusterService parameter will be accepted. " + clusterService);
		}
	}

	@Override
	public ClusterService getClusterService() {
		return clusterService;
	}
}
