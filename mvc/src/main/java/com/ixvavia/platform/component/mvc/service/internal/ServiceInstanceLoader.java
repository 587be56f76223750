/*
 * Instance loader that ignores the constructor arguments and returns the cached ServiceFactory
 * service for the class at default version 1.0.0.
 */
package com.ixvavia.platform.component.mvc.service.internal;

import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.spi.AnnotationInstanceLoader;
import com.ixvavia.platform.component.mvc.service.api.ServiceFactory;

@Activate
public class ServiceInstanceLoader implements AnnotationInstanceLoader {

	public Object newInstance(Class clazz,Object[] params) {
		return ServiceFactory.getService(clazz);
	}
}
