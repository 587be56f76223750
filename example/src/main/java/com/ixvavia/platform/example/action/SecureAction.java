/*
 * Two text actions that each set a fixed reply. Unlike the other example actions, their URI is not
 * marked portal. Under DemoAccessControlHandler, a user without the admin role may call view but
 * not remove.
 */
package com.ixvavia.platform.example.action;

import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.annotation.Response;
import com.ixvavia.platform.component.mvc.annotation.URI;
import com.ixvavia.platform.component.mvc.annotation.response.Text;
import com.ixvavia.platform.component.mvc.framework.WebAction;

/** Actions of the security mode: they need a signed-in user and the AccessControlHandler's consent. */
@URI(path = "/secure/*")
public class SecureAction extends WebAction {

	private String text;

	public String getText() {
		return text;
	}

	@Action(responses = @Response(text = @Text))
	public String view() {
		text = "viewed";
		return SUCCESS;
	}

	@Action(responses = @Response(text = @Text))
	public String remove() {
		text = "removed";
		return SUCCESS;
	}
}
