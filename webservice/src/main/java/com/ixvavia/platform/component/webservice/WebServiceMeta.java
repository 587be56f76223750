/*
 * Reads the @WebService annotation of a service class once, in the constructor, and serves its
 * attributes through getters, alongside a module name that callers set separately.
 */
package com.ixvavia.platform.component.webservice;

import javax.jws.WebService;

/**
 * The attributes of a service type's @WebService, and the module it came from (null for the
 * application's own classes).
 */
public class WebServiceMeta {

	private Class serviceClass;

	private WebService webService;

	/**
	 * Stays null until setModuleName is called.
	 */
	private String moduleName;

	public WebServiceMeta(Class serviceClass) {
		this.serviceClass = serviceClass;
		// Null when the class has no @WebService, and then every attribute getter throws
		// NullPointerException.
		this.webService = (WebService) serviceClass.getAnnotation(WebService.class);
	}

	public Class getServiceClass() {
		return serviceClass;
	}

	public String getServiceName() {
		return webService.serviceName();
	}

	public String getTargetNamespace() {
		return webService.targetNamespace();
	}

	public String getName() {
		return webService.name();
	}

	public String getPortName() {
		return webService.portName();
	}

	public String getWsdlLocation() {
		return webService.wsdlLocation();
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
}
