/*
 * Stores the posted name and chooses a response by the name it returns. A null name leads to the
 * "back" alert; any other name leads to the default response, whose message fills in ${name}.
 */
package com.ixvavia.platform.example.action;

import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.annotation.Response;
import com.ixvavia.platform.component.mvc.annotation.URI;
import com.ixvavia.platform.component.mvc.annotation.response.Alert;
import com.ixvavia.platform.component.mvc.framework.WebAction;

/** Alert responses: a message then a page, or a message then back one page. */
@URI(path = "/alert/*", portal = true)
public class AlertAction extends WebAction {

	private String name;

	/**
	 * This getter is what ${name} in the response messages reads.
	 */
	public String getName() {
		return name;
	}

	@Action(responses = { @Response(alert = @Alert(message = "Saved ${name}", url = "/hello.html")),
			@Response(name = "back", alert = @Alert(message = "Nothing to save")) })
	public String save(String name) {
		this.name = name;
		// e.g. name=x returns SUCCESS and the alert "Saved x"; without a name, "back" is returned
		// and "Nothing to save" is shown.
		return name == null ? "back" : SUCCESS;
	}
}
