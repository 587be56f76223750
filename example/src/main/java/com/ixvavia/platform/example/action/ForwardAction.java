/*
 * Each action stores its parameter, if any, and returns SUCCESS so its one forward response
 * applies, with the URL built from the stored page. fail never returns.
 */
package com.ixvavia.platform.example.action;

import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.annotation.Response;
import com.ixvavia.platform.component.mvc.annotation.URI;
import com.ixvavia.platform.component.mvc.annotation.response.Forward;
import com.ixvavia.platform.component.mvc.framework.WebAction;

/** Forward responses: to a page named by the exported values, to another action, and an action that fails. */
@URI(path = "/forward/*", portal = true)
public class ForwardAction extends WebAction {

	private String page;

	public String getPage() {
		return page;
	}

	/**
	 * e.g. page=hello forwards to /hello.html.
	 */
	@Action(responses = @Response(forward = @Forward(url = "/${page}.html")))
	public String show(String page) {
		this.page = page;
		return SUCCESS;
	}

	/**
	 * Forwards to TextAction.hello with the page as its name, e.g. page=x produces the text "Hello
	 * x".
	 */
	@Action(responses = @Response(forward = @Forward(url = "/text/hello.action?name=${page}")))
	public String chain(String page) {
		this.page = page;
		return SUCCESS;
	}

	@Action(responses = @Response(forward = @Forward(url = "/hello.html")))
	public String fail() {
		// Throws before returning, so the forward is never chosen and the exception leaves the
		// action instead.
		throw new IllegalStateException("fail on purpose");
	}
}
