/*
 * Stores the title and answers with a script that assigns it to document.title.
 */
package com.ixvavia.platform.example.action;

import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.annotation.Response;
import com.ixvavia.platform.component.mvc.annotation.URI;
import com.ixvavia.platform.component.mvc.annotation.response.Javascript;
import com.ixvavia.platform.component.mvc.framework.WebAction;

/** A Javascript response evaluated over the exported values. */
@URI(path = "/javascript/*", portal = true)
public class JavascriptAction extends WebAction {

	private String title;

	public String getTitle() {
		return title;
	}

	/**
	 * e.g. title=Home produces document.title='Home';
	 */
	@Action(responses = @Response(javascript = @Javascript(script = "document.title='${title}';")))
	public String title(String title) {
		this.title = title;
		return SUCCESS;
	}
}
