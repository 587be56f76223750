/*
 * Remote interface that lets a caller name a method, its parameter types and arguments, and have
 * it run on a server-side object.
 */
package com.ixvavia.platform.component.cluster.managent.impl;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** 
 * <p>Description: [IRemoteObjectWrapper]</p>
 */

public interface IRemoteObjectWrapper extends Remote {

	public Object invoke(String methodName, Class[] classTypes, Object[] params)
			throws RemoteException, Throwable;

}
