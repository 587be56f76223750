/*
 * Stores the id and returns SUCCESS, so the single confirm response applies with ${id} filled into
 * both its message and its URL.
 */
package com.ixvavia.platform.example.action;

import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.annotation.Response;
import com.ixvavia.platform.component.mvc.annotation.URI;
import com.ixvavia.platform.component.mvc.annotation.response.Confirm;
import com.ixvavia.platform.component.mvc.framework.WebAction;

/** A Confirm response: yes goes to an action, no to a page. */
@URI(path = "/confirm/*", portal = true)
public class ConfirmAction extends WebAction {

	private String id;

	public String getId() {
		return id;
	}

	/**
	 * e.g. id=7 asks "Save 7?"; yes goes to /alert/save.action?name=7, which saves it and shows
	 * "Saved 7".
	 */
	@Action(responses = @Response(confirm = @Confirm(message = "Save ${id}?", url = "/alert/save.action?name=${id}", cancelUrl = "/hello.html")))
	public String ask(String id) {
		this.id = id;
		return SUCCESS;
	}
}
