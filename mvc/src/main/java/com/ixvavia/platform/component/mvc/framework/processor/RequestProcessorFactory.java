/*
 * Chooses the processor per request: XMLHttpRequest calls get JSON parsing, all others default
 * bean binding.
 */
package com.ixvavia.platform.component.mvc.framework.processor;

import com.ixvavia.platform.component.mvc.context.WebRequestContext;

public class RequestProcessorFactory {

	public static RequestProcessor getRequestProcessor(WebRequestContext request) {
		if(request.isXMLHttpRequest())
			return new JSONRequestProcessor(request);
		return new DefaultRequestProcessor(request);
	}
	
}
