/*
 * Base class for web actions: holds the request, response and module context, set through
 * package-private setters so only this package's classes can set them, and the standard "success"
 * and "failure" result strings.
 */
package com.ixvavia.platform.component.mvc.framework;

import com.ixvavia.platform.component.mvc.context.ModuleContext;
import com.ixvavia.platform.component.mvc.context.WebRequestContext;
import com.ixvavia.platform.component.mvc.context.WebResponseContext;

import java.io.Serializable;

/**
 * Web动作基础类
 * 
 */
public class WebAction implements Serializable {

	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";

	protected WebRequestContext request;
	protected WebResponseContext response;
	protected ModuleContext moduleContext;

	void setRequest(WebRequestContext request) {
		this.request = request;
	}

	void setResponse(WebResponseContext response) {
		this.response = response;
	}

	void setModuleContext(ModuleContext moduleContext) {
		this.moduleContext = moduleContext;
	}
}
