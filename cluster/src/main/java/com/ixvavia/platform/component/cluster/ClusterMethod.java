/*
 * Names a method by its declaring class, name and parameter types as a Serializable value, so it
 * can travel in messages where java.lang.reflect.Method, which is not Serializable, cannot.
 */
package com.ixvavia.platform.component.cluster;

import java.io.Serializable;

/**
 * A serializable stand-in for java.lang.reflect.Method: declaring class, name and parameter types.
 */
public class ClusterMethod implements Serializable {

	private static final long serialVersionUID = 1L;

	private Class<?> declaringClass;

	private String methodName;

	private Class<?>[] parameterTypes;

	public ClusterMethod(Class<?> declaringClass, String methodName, Class<?>[] parameterTypes) {
		this.declaringClass = declaringClass;
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
	}

	public String getMethodName() {
		return methodName;
	}

	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}
}
