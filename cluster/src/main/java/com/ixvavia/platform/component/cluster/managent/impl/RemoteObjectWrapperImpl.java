/*
 * Exposes one object over the remote interface by passing each invoke call's method name,
 * parameter types and arguments straight to ClassUtils.invokeMethod on that target.
 */
package com.ixvavia.platform.component.cluster.managent.impl;

import com.ixvavia.platform.component.common.utils.ClassUtils;

import java.rmi.RemoteException;

/** 
 * <p>Description: [RemoteObjectWrapperImpl]</p>
 */

public class RemoteObjectWrapperImpl implements IRemoteObjectWrapper {

	private Object target;

	public RemoteObjectWrapperImpl(Object target) {
		this.target = target;
	}

	public Object invoke(String methodName, Class[] classTypes, Object[] params)
			throws RemoteException, Throwable {

		return ClassUtils.invokeMethod(this.target, methodName, classTypes,
				params);
	}

}
