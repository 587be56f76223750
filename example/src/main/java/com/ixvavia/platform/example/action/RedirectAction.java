/*
 * Stores the name and redirects to hello.html, one level up, with the name as a query parameter,
 * e.g. name=bob goes to ../hello.html?name=bob.
 */
package com.ixvavia.platform.example.action;

import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.annotation.Response;
import com.ixvavia.platform.component.mvc.annotation.URI;
import com.ixvavia.platform.component.mvc.annotation.response.Redirect;
import com.ixvavia.platform.component.mvc.framework.WebAction;

/** A Redirect response whose URL carries an exported value. */
@URI(path = "/redirect/*", portal = true)
public class RedirectAction extends WebAction {

	private String name;

	public String getName() {
		return name;
	}

	@Action(responses = @Response(redirect = @Redirect(url = "../hello.html?name=${name}")))
	public String go(String name) {
		this.name = name;
		return SUCCESS;
	}
}
