/*
 * Wraps a class in a timing ServiceProxy and returns the instance.
 */
package com.ixvavia.platform.component.mvc.service.internal;

public class ServiceProxyFactory {

	public static <T> T getService(Class<T> clazz) {
		ServiceProxy proxy = new ServiceProxy(clazz);
		return (T)proxy.getProxy();
	}
}
