package com.ixvavia.platform.component.mvc.interceptor;

import com.ixvavia.platform.component.common.extension.SPI;
import com.ixvavia.platform.component.mvc.context.WebRequestContext;
import com.ixvavia.platform.component.mvc.context.WebResponseContext;

/**
 * Request interceptor
 */

@SPI
public interface ActionInterceptor {
	
	/**
	 *  Get interceptors' priority
	 *  
	 * @return The interceptor's priority
	 */
	public int getPriority();
	
	/**
	 *  Identifying whether the given url is able to be intercepted
	 * 
	 * @param url Request url 
	 * @return whether this accepts
	 */
	public boolean isAccept(String url);
	
	/**
	 *  Before processing request
	 *  
	 * @param request Web request context
	 * @param response Web response context
	 */
	public void beforeAction(WebRequestContext request, WebResponseContext response);
	
	/**
	 * After processing request
	 * 
	 * @param request Web request context
	 * @param response Web response context
	 */
	public void afterAction(WebRequestContext request, WebResponseContext response);

}
